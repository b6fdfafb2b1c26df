package com.mivorio.dev794332.app1074802;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads styles and colours from a theme
public final class ThemeUtils {

	private ThemeUtils() {
	}

	// The resource a theme attribute points at, such as a style; 0 when the theme does not set it.
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	// White when the theme has no primary text colour.
	public static int getPrimaryTextColor(Context context) {
		return getAttributeColor(context, android.R.attr.textColorPrimary, Color.WHITE);
	}

	public static int getSecondaryTextColor(Context context, int fallbackColor) {
		return getAttributeColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	// Transparent when the theme does not set the attribute.
	public static int getAttributeColor(Context context, int attr) {
		return getAttributeColor(context, attr, Color.TRANSPARENT);
	}

	// A colour state list gives its default colour.
	private static int getAttributeColor(Context context, int attr, int fallbackColor) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, fallbackColor);
		} finally {
			values.recycle();
		}
	}

}
