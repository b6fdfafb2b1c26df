package com.mivorio.dev794332.app1074802;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

// STAND-IN for the ad service: no ad service can be had here, so this shows no ad. A screen's ad area stays
// hidden, and a refresh of the last ad area leaves it hidden.
public final class AdHelper {

	private static WeakReference<LinearLayout> lastAdLayout = new WeakReference<LinearLayout>(null);

	private AdHelper() {
	}

	// The layout may be null when a screen has no ad area.
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout == null) {
			return;
		}
		adLayout.setVisibility(View.GONE);
		lastAdLayout = new WeakReference<LinearLayout>(adLayout);
	}

	public static void refresh() {
		LinearLayout adLayout = lastAdLayout.get();
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

}
