/*
 * Checks that Glide, built for the Robolectric application, applies the app's manifest-declared
 * module, by reading its decode format through reflection.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideAppliesTheManifestModule() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Glide glide = Glide.get(context);
		// Glide 3.7.0 defaults to PREFER_RGB_565; the module makes it ARGB_8888
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}
}
