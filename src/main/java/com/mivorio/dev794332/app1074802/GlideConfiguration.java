/*
 * Sets Glide's options through a GlideModule: applyOptions makes decoders prefer ARGB_8888
 * bitmaps, and registerComponents adds no components, so the defaults stay in use.
 */
package com.mivorio.dev794332.app1074802;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

// Makes Glide prefer the ARGB_8888 bitmap config
public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}

}
