package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void homeListsTheScreensByTheirLabelsAndStartsThePickedOne() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((FrameLayout) home.findViewById(android.R.id.content)).getChildAt(0);

		assertEquals(3, list.getCount());
		assertEquals("Playlist 2", list.getItemAtPosition(0).toString());
		assertEquals("Playlist 5", list.getItemAtPosition(2).toString());

		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("com.mivorio.dev794332.app1074802.Audio628742", started.getComponent().getClassName());
	}

	// A screen declared with the home screen as its parent; the test sets which classes the home screen lists.
	public static class Screen extends MivorioActivity {
		static String[] listed;

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			return listed;
		}

		@Override
		protected void setContentView() {
			setContentView(new FrameLayout(this));
		}

		@Override
		protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			return null;
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return null;
		}

		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}
	}

	private static Screen startScreen(String parent, String... listed) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = RuntimeEnvironment.getApplication().getPackageName();
		info.name = Screen.class.getName();
		info.parentActivityName = parent;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		Screen.listed = listed;
		return Robolectric.buildActivity(Screen.class).setup().get();
	}

	private static boolean showsUp(Screen screen) {
		return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void upLeadsHomeOnlyWhenTheHomeScreenListsTheScreenAndTheManifestNamesIt() {
		Screen screen = startScreen(HomeActivity.class.getName(), "com.example.Other", Screen.class.getName());
		assertTrue(showsUp(screen));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName(screen, HomeActivity.class), up.getComponent());
		assertTrue(screen.isFinishing());

		// not listed by the home screen
		assertFalse(showsUp(startScreen(HomeActivity.class.getName(), "com.example.Other")));
		// listed, but the parent is not an activity of the app
		assertFalse(showsUp(startScreen("com.example.Missing", Screen.class.getName())));
	}
}
