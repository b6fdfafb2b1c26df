package com.mivorio.dev794332.app1074802;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

// Makes Glide prefer the ARGB_8888 bitmap config
public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// ARGB_8888 keeps alpha and full colour at four bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
