package com.mivorio.dev794332.app1074802;

import android.content.Context;

// The app's label, which the share text names when no track is at hand
public final class AppInfo {

	private AppInfo() {
	}

	// The label's string resource; 0 when the manifest gives the label as plain text.
	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelId) {
		if (labelId > 0) {
			return context.getString(labelId);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

}
