package com.mivorio.dev794332.app1074802;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

// The base of the playlist screens: lays a screen out through its setContentView() hook, titles the action bar,
// offers Up to the home screen when that screen is reachable, and reloads the ads a while after the screen shows
public abstract class MivorioActivity extends AppCompatActivity {

	private static final long AD_RELOAD_DELAY_MS = 60 * 1000;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public final void run() {
			onDelayedAdLoad();
		}
	};

	// Up returns to the parent screen; a screen tells here whether it has one it can reach.
	protected abstract boolean isParentReachable();

	// The classes the home screen lists; a screen among them has the home screen as its parent.
	public abstract String[] getParentClassNamesArray();

	// Lays the screen out; called from onCreate, before the screen looks up its views.
	protected abstract void setContentView();

	// Called with a colour swatch taken from a toolbar image; no screen here shows one, so none comes.
	protected abstract void onToolbarSwatchReady(int primaryColor, int contentColor);

	// How a screen describes itself to analytics and to the window styling, which this app does not include.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	// A tap on the Up arrow: starts the parent the manifest names, clearing the screens above it, and closes this one.
	@Override
	public boolean onSupportNavigateUp() {
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (upIntent == null) {
			return false;
		}
		startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		return true;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The screens inflate all of their items and then end here. The base has no items of its own, so the flag the
	 * screens pass (false) changes nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(delayedAdLoad, AD_RELOAD_DELAY_MS);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	/**
	 * Fired once a screen has been in front for AD_RELOAD_DELAY_MS; the screens reload their ad after calling this.
	 * A call from elsewhere drops the pending one, so the ad is not loaded twice.
	 */
	public void onDelayedAdLoad() {
		handler.removeCallbacks(delayedAdLoad);
	}

	// Whether a screen can go Up to the home screen: the home screen lists the screen's class, and the manifest
	// names it as the screen's parent
	public static class ParentChecker {

		// Every screen asks for the "material" style, Up through the action bar's arrow, the only style here.
		public boolean isReachable(MivorioActivity activity, String navigationStyle) {
			if (!Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName())) {
				return false;
			}
			// Null when the manifest names no parent, or a parent the app does not declare.
			return NavUtils.getParentActivityIntent(activity) != null;
		}

	}

}
