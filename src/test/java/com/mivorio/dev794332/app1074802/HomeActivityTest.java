/*
 * Starts HomeActivity through its full lifecycle and checks the list it places as the content
 * view's first child: three entries labelled by screen, and a click on the middle one starting the
 * Audio628742 activity.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void homeListsTheScreensByTheirLabelsAndStartsThePickedOne() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((FrameLayout) home.findViewById(android.R.id.content)).getChildAt(0);

		assertEquals(3, list.getCount());
		assertEquals("Playlist 2", list.getItemAtPosition(0).toString());
		assertEquals("Playlist 5", list.getItemAtPosition(2).toString());

		// performItemClick with a null view, position 1 and id 1 reaches the list's item click
		// listener; Robolectric records the started intent instead of launching it.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("com.mivorio.dev794332.app1074802.Audio628742", started.getComponent().getClassName());
	}
}
