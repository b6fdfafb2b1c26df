/*
 * Drives the three playlist screens, Audio628739, Audio628742 and Audio628743 at indexes 0 to 2,
 * as a user would, under Robolectric with the AppStart shadows for the host context and activity.
 * Before each test a StandInServer is started on its default port and AppStart.host() returns the
 * AudioService the screens play through; afterwards AppStart.leave() runs and the server stops.
 * Screens are opened through AppStart.pick, rows are reached by scrolling the RecyclerView, and
 * menus are built from the screen's own option and context menu callbacks. Each action whose
 * effect arrives later is followed by deliver, which hands over to AppStart.deliver before the
 * assertions.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/**
 * Each job of the three playlist screens, started from the home screen with the stand-in server running; the
 * screens share their layouts and behaviour, so most tests run on all three.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.HostContext.class, AppStart.HostActivity.class})
public class ScreensTest {

	// Row titles per screen index: 0 is Audio628739, 1 is Audio628742 with rows 1 and 2 from the
	// expanded feed, and 2 is Audio628743, whose first row is a live stream.
	private static final String[][] TITLES = {{"Chime", "Tone", "Song"}, {"Intro", "Episode 1: Minor third", "Episode 2: Major third"},
			{"Live", "Song", "Bell"}};
	// URL of row 2 on screen 0, under which the ShadowMediaMetadataRetriever tags for the info
	// dialog are registered.
	private static final String SONG = "http://localhost:8765/music/song.wav";

	private HttpServer server;
	private AudioService audio;

	@Before
	public void startHost() throws Exception {
		server = StandInServer.start(StandInServer.DEFAULT_PORT);
		// The service every screen in a test talks to, so its current item and state can be
		// asserted directly.
		audio = AppStart.host();
	}

	@After
	public void leave() {
		AppStart.leave();
		server.stop(0);
	}

	// Returns the controller as well as the screen, so tests can recreate, pause or stop it.
	private ActivityController<? extends Activity> open(int screen) throws Exception {
		return AppStart.pick(screen);
	}

	private void deliver() throws Exception {
		AppStart.deliver();
	}

	// Scrolls the list to a row, as a person would before touching it
	private static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		// 100 ms of idling lets the RecyclerView lay out after the scroll; findViewByPosition
		// returns null for a row that is not laid out.
		idleFor(100);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private static String rowTitle(Activity screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
	}

	// The drawable that marks a row with the player's state, 0 for none
	private static int marker(Activity screen, int position) {
		Drawable marker = ((ImageView) row(screen, position).findViewById(R.id.row_marker)).getDrawable();
		// getCreatedFromResId gives the resource the drawable was loaded from, which is compared
		// with R.drawable ids.
		return marker == null ? 0 : shadowOf(marker).getCreatedFromResId();
	}

	private static String text(Object view, int id) {
		View found = view instanceof Activity ? ((Activity) view).findViewById(id) : ((Dialog) view).findViewById(id);
		// Returns null for a view that is not VISIBLE, so a hidden text reads as null, whatever it
		// still holds.
		return found.getVisibility() == View.VISIBLE ? ((TextView) found).getText().toString() : null;
	}

	private static boolean shows(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		deliver();
	}

	private void tap(Activity screen, int position) throws Exception {
		row(screen, position).performClick();
		deliver();
	}

	private static Menu menu(Activity screen) {
		// A fresh MenuBuilder on every call, filled by onCreateOptionsMenu and then
		// onPrepareOptionsMenu, so checked states match the service at the time of the call.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void choose(Activity screen, int id) throws Exception {
		// Builds the menu anew and delivers the selection as the framework would after a tap, then
		// lets the results arrive.
		screen.onOptionsItemSelected(menu(screen).findItem(id));
		deliver();
	}

	// Long-presses a row and picks an entry of its context menu by its title
	private void choose(Activity screen, int position, int title) throws Exception {
		screen.onContextItemSelected(entry(screen, position, title));
		deliver();
	}

	private static MenuItem entry(Activity screen, int position, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu fills the menu as a long press would, with whatever entries the row's
		// context menu listener adds; the entry is then found by its title string, and an
		// AssertionError names any title that is absent.
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no entry " + screen.getString(title));
	}

	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String toast() {
		// getTextOfLatestToast returns null when no toast has been shown, which refusalsSetNoSound
		// relies on.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theListShowsThePlaylistAndAnExpandableOneOnceItsManagerExpandsIt() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			for (int i = 0; i < 3; i++) {
				assertEquals(TITLES[s][i], rowTitle(screen, i));
			}
			// The adapter holds exactly three rows on each screen.
			assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
			// only the podcast's screen has something to refresh
			assertEquals(s == 1, menu(screen).findItem(R.id.refresh) != null);
		}
		// opened again, the expanded playlist is loaded from where its manager saved it, with no feed at hand
		server.stop(0);
		try {
			// Screen 1 opened again with the server stopped still shows the last feed episode, so
			// its rows came from the saved file; the finally block restarts the server so leave()
			// can stop it.
			assertEquals(TITLES[1][2], rowTitle(open(1).get(), 2));
		} finally {
			server = StandInServer.start(StandInServer.DEFAULT_PORT);
		}
	}

	@Test
	public void upLeadsBackToTheHomeScreen() throws Exception {
		for (int s = 0; s < 3; s++) {
			AppCompatActivity screen = (AppCompatActivity) open(s).get();
			// The up arrow is expected because the manifest names a parent activity, as the end of
			// this test shows by removing it.
			assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			// Choosing home is expected to start HomeActivity and finish the screen.
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
		// none for a screen whose parent the manifest does not name
		PackageManager packages = AppStart.app().getPackageManager();
		// The package manager's stored info for Audio628742 is changed and written back, so a
		// screen opened later in this test sees no parent and shows no up arrow.
		ActivityInfo info = packages.getActivityInfo(new ComponentName(AppStart.app(), Audio628742.class), 0);
		info.parentActivityName = null;
		shadowOf(packages).addOrUpdateActivity(info);
		assertEquals(0, ((AppCompatActivity) open(1).get()).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithTheSpinnerOnMeanwhile() throws Exception {
		Activity screen = open(1).get();
		Menu menu = menu(screen);
		// While the manager works, the refresh item carries an action view, the spinner; after
		// deliver it is gone and the feed's last episode is listed again.
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		deliver();
		assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
		assertEquals(TITLES[1][2], rowTitle(screen, 2));
	}

	@Test
	public void aTapPlaysTheTrackThroughTheServiceAndTheControlsFollowIt() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			// With nothing played yet, the title reads "No track".
			assertEquals("No track", text(screen, R.id.track_title));
			tap(screen, 2);
			assertEquals(TITLES[s][2], audio.getCurrentItem().title);
			assertEquals(AudioService.PlayerState.Playing, audio.getState());
			assertEquals(TITLES[s][2], text(screen, R.id.track_title));
			// Times read as minutes:seconds of milliseconds, so "0:30" means a 30000 ms track; row
			// 2 of every screen shows that length.
			assertEquals("0:30", text(screen, R.id.time_total));
			assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
			// The playing row carries the play icon and the others none; once paused, the same row
			// carries the pause icon.
			assertEquals(R.drawable.ic_play_24dp, marker(screen, 2));
			assertEquals(0, marker(screen, 1));
			// After two seconds of clock time the seek bar is checked only against a lower bound
			// of 1000 ms, and the current-time text must be TimeFormatter's rendering of that same
			// value.
			idleFor(2000);
			int position = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
			assertTrue(position >= 1000);
			assertEquals(TimeFormatter.format(position), text(screen, R.id.time_current));

			// paused, the time blinks
			click(screen, R.id.pause);
			assertEquals(AudioService.PlayerState.Paused, audio.getState());
			assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
			// Right after pausing, the current time is hidden; 500 ms later it is shown again.
			assertFalse(shows(screen, R.id.time_current));
			idleFor(500);
			assertTrue(shows(screen, R.id.time_current));
			assertEquals(R.drawable.ic_pause_24dp, marker(screen, 2));
			click(screen, R.id.play);
			assertEquals(AudioService.PlayerState.Playing, audio.getState());
			assertTrue(shows(screen, R.id.pause) && shows(screen, R.id.time_current));
		}
	}

	@Test
	public void aTrackTheLaunchAskedToPlayIsNotRestartedWhenTheScreenIsRecreated() throws Exception {
		Class<?>[] screens = {Audio628739.class, Audio628742.class, Audio628743.class};
		for (int s = 0; s < 3; s++) {
			// a launch that names a track to play, then the screen turns while it plays
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screens[s].asSubclass(Activity.class),
					new Intent(AppStart.app(), screens[s]).putExtra("AutoPlayTrack", 2)).setup();
			// The controller is built here rather than by pick, so it is added to AppStart.opened
			// by hand.
			AppStart.opened.add(controller);
			deliver();
			assertEquals(TITLES[s][2], audio.getCurrentItem().title);
			idleFor(2000);
			controller.recreate();
			deliver();
			// The position is past 2000 ms after recreating, although the retained intent still
			// names the track, so the track was not started again from 0.
			assertTrue(audio.getCurrentPosition() >= 2000);
			// Stopping leaves the service stopped for the next screen of the loop.
			choose(controller.get(), R.id.stop);
		}
	}

	@Test
	public void previousNextAndTheSeekBarMoveThePlayer() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			// From row 1, next moves to row 2 and two prevs move back to row 0.
			tap(screen, 1);
			click(screen, R.id.next);
			assertEquals(TITLES[s][2], text(screen, R.id.track_title));
			click(screen, R.id.prev);
			click(screen, R.id.prev);
			assertEquals(TITLES[s][0], audio.getCurrentItem().title);
			assertEquals(TITLES[s][0], text(screen, R.id.track_title));

			SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
			// Calls the listener directly with fromUser true, as a drag to 12000 ms would; 12000
			// ms is rendered as "0:12".
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
			deliver();
			assertEquals(12000, audio.getCurrentPosition());
			assertEquals("0:12", text(screen, R.id.time_current));
		}
	}

	@Test
	public void stopStopsThePlayer() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			tap(screen, 0);
			choose(screen, R.id.stop);
			assertEquals(AudioService.PlayerState.Stopped, audio.getState());
			assertEquals("No track", text(screen, R.id.track_title));
			// After stop the title falls back to "No track" and the current time to "0:00", with
			// the play button shown.
			assertEquals("0:00", text(screen, R.id.time_current));
			assertTrue(shows(screen, R.id.play));
		}
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossRestarts() throws Exception {
		// Shuffle and repeat are set with the indicator buttons and read back through the menu of
		// a newly opened screen; each round ends with shuffle and repeat off, the settings the
		// next round starts from.
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			tap(screen, 0);
			click(screen, R.id.indicator_shuffle);
			assertEquals("Shuffle is on", toast());
			assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaybackOrder());
			click(screen, R.id.indicator_repeat);
			assertEquals("Repeating the current song", toast());
			assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

			// A newly opened screen's menu shows the checked states it gets from the service.
			screen = open(s).get();
			Menu menu = menu(screen);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
			screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
			screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
			assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, audio.getPlaybackOrder());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

			screen = open(s).get();
			menu = menu(screen);
			assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
		}
	}

	@Test
	public void shareFromTheMenuNamesWhatIsPlayingOrTheApp() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			// With nothing playing, the share text names only the app.
			choose(screen, R.id.share);
			Intent sent = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("Listening to Mivorio Audio", sent.getStringExtra(Intent.EXTRA_TEXT));

			tap(screen, s == 2 ? 1 : 2);
			choose(screen, R.id.share);
			AudioItem item = audio.getCurrentItem();
			// Once a track plays, the text is "Listening to", the current item's title and its
			// URL.
			assertEquals("Listening to " + item.title + " " + item.url, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			choose(screen, R.id.stop);
		}
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		for (int s = 0; s < 3; s++) {
			choose(open(s).get(), R.id.goto_current_track);
			assertEquals("No current track", toast());
		}
	}

	@Test
	public void theContextMenuSharesATrack() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			choose(screen, 0, R.string.audio_context_menu_share);
			// Screen 2's first row is the live stream, whose share text adds its URL; on the other
			// screens the first row gives the title alone.
			String expected = s == 2 ? "Listening to Live http://localhost:8765/live" : "Listening to " + TITLES[s][0];
			assertEquals(expected, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	// Row per screen index used for sounds and track info: 0 on screens 0 and 1, and 2 on screen
	// 2, whose row 0 is the live stream.
	private static final int[] ASSET_ROW = {0, 0, 2};

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void answer(int button) {
		((android.support.v7.app.AlertDialog) dialog()).getButton(button).performClick();
		// AppStart.idle() runs what the button click queued.
		AppStart.idle();
	}

	private static void allowWritingSettings(boolean allowed) {
		Context app = AppStart.app();
		// MODE_ALLOWED and MODE_IGNORED of the WRITE_SETTINGS app-op for this app's uid model the
		// user's answer on the system's settings screen.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}

	// The system's answer to the screen's request for the storage permission
	private void grantStorage(Activity screen, boolean granted) throws Exception {
		// Asserts that the screen's last request was for WRITE_EXTERNAL_STORAGE and answers it
		// with one result; granting also marks the permission granted in the shadow, so later
		// checks see it.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		if (granted) {
			shadowOf(AppStart.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		deliver();
	}

	// The system's write-settings screen, if the screen opened it
	private static Intent settingsScreen(Activity screen) {
		// Takes started-for-result intents off the queue, skipping others, until one has
		// ACTION_MANAGE_WRITE_SETTINGS; those taken are gone for later calls, and null means none
		// was started.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
			if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
				return started.intent;
			}
		}
		return null;
	}

	// The user allows or refuses the app on the system's write-settings screen and goes back
	private void returnFromSettings(Activity screen, boolean allowed) throws Exception {
		Intent settings = settingsScreen(screen);
		// The request opens the settings page for this app, given as a "package:" URI.
		assertEquals("package:" + screen.getPackageName(), settings.getDataString());
		allowWritingSettings(allowed);
		// The result code is RESULT_OK either way, so only the app-op set just before tells the
		// screen what the user chose.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		deliver();
	}

	@Test
	public void aTrackBecomesTheRingtoneNotificationOrAlarmSoundOnceTheUserAllowsIt() throws Exception {
		// Registers SetRingtoneServiceTest's MediaProvider under the "media" authority, so content
		// URIs under it resolve to that provider during the test.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		// Screen s sets the ringtone, notification sound or alarm sound by index s, pairing each
		// context entry with its RingtoneManager type.
		int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			// writing settings is refused first, then allowed on the settings screen
			allowWritingSettings(false);
			choose(screen, ASSET_ROW[s], entries[s]);
			assertEquals(screen.getString(R.string.write_settings_permission_request), text(dialog(), android.R.id.message));
			answer(DialogInterface.BUTTON_POSITIVE);
			returnFromSettings(screen, true);
			grantStorage(screen, true);
			// The sound is set only after both writing settings and storage are allowed, and the
			// toast names the row's title.
			assertEquals(TITLES[s][ASSET_ROW[s]] + " is set", toast());
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[s]));
			// Storage is denied again so the next screen has to ask anew.
			shadowOf(AppStart.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// the storage permission explained first, when the system asks for it
		shadowOf(AppStart.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Activity screen = open(0).get();
		// Screen 0 row 1, "Tone", as alarm sound: the storage rationale dialog comes first, and
		// its positive answer leads on to the permission request.
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.file_save_permission_request), text(dialog(), android.R.id.message));
		answer(DialogInterface.BUTTON_POSITIVE);
		grantStorage(screen, true);
		assertEquals("Tone is set", toast());
	}

	@Test
	public void refusalsSetNoSound() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			allowWritingSettings(false);
			choose(screen, ASSET_ROW[s], R.string.audio_context_menu_alarm_sound);
			// A negative answer to the write-settings dialog opens no settings screen.
			answer(DialogInterface.BUTTON_NEGATIVE);
			assertNull(settingsScreen(screen));

			choose(screen, ASSET_ROW[s], R.string.audio_context_menu_alarm_sound);
			answer(DialogInterface.BUTTON_POSITIVE);
			// Coming back from settings with writing still refused, no storage permission is
			// requested.
			returnFromSettings(screen, false);
			assertNull(shadowOf(screen).getLastRequestedPermission());

			allowWritingSettings(true);
			choose(screen, ASSET_ROW[s], R.string.audio_context_menu_alarm_sound);
			// With writing allowed but storage denied, no toast is shown and so no sound is set.
			grantStorage(screen, false);
			assertNull(toast());
		}
		// nor when the user declines the storage permission's explanation
		shadowOf(AppStart.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Activity screen = open(1).get();
		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		// A negative answer to the storage rationale makes no permission request at all.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getLastRequestedPermission());
	}

	@Test
	public void trackInfoShowsTheStreamStatusOfTheLiveStream() throws Exception {
		Activity screen = open(2).get();
		choose(screen, 0, R.string.audio_context_menu_track_info);
		String newLine = System.getProperty("line.separator");
		// The title text is the row title and a second value separated by a blank line, using the
		// platform's line separator.
		assertEquals("Live" + newLine + newLine + "song", text(dialog(), R.id.title_text));
		String status = text(dialog(), R.id.shoutcast_text);
		// Only the start of the status is compared, since the listener count follows it.
		assertTrue(status, status.startsWith("The stream is online" + newLine + "Listeners: "));
		assertEquals("The stand-in server's live stream.", text(dialog(), R.id.description_text));
		// The stream has no artist, so that view is hidden and text() gives null.
		assertNull(text(dialog(), R.id.artist_text));
	}

	@Test
	public void trackInfoShowsTheTagsOrTheTitleAndDescriptionOfFilesAndAssets() throws Exception {
		// The tags registered for SONG are what the info dialog shows for row 2 of screen 0, with
		// no stream status.
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_TITLE, "Four Notes");
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loopback");
		ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		Activity screen = open(0).get();
		choose(screen, 2, R.string.audio_context_menu_track_info);
		assertEquals("Four Notes", text(dialog(), R.id.title_text));
		assertEquals("The Stand-ins", text(dialog(), R.id.artist_text));
		assertEquals("Loopback", text(dialog(), R.id.album_text));
		assertEquals("2004", text(dialog(), R.id.year_text));
		assertNull(text(dialog(), R.id.shoutcast_text));

		// No tags are registered for the other screens' rows, so the dialog falls back to the
		// row's title and description and hides the year.
		for (int s = 1; s < 3; s++) {
			screen = open(s).get();
			choose(screen, ASSET_ROW[s], R.string.audio_context_menu_track_info);
			assertEquals(TITLES[s][ASSET_ROW[s]], text(dialog(), R.id.title_text));
			assertNotNull(text(dialog(), R.id.description_text));
			assertNull(text(dialog(), R.id.year_text));
		}
	}

	@Test
	public void theErrorsToastTheirMessages() throws Exception {
		// the podcast's screen has no playlist until its manager has loaded one
		ActivityController<Audio628742> loading = Robolectric.buildActivity(Audio628742.class).setup();
		AppStart.opened.add(loading);
		Activity screen = loading.get();
		// Next before the manager has loaded a playlist toasts "No playlist" at once, before
		// deliver.
		screen.findViewById(R.id.next).performClick();
		assertEquals("No playlist", toast());
		deliver();

		for (int s = 0; s < 3; s++) {
			screen = open(s).get();
			// an entry of a track that is no longer in the list
			screen.onContextItemSelected(new ContextMenuBuilder(screen).add(4, 3, 0, R.string.audio_context_menu_share));
			assertEquals("Could not get the selected track", toast());
		}
		// After the loop this is screen 2, whose row 0 is the live stream; the first ringtone
		// choice runs before storage is granted, and the second, with storage granted, is refused
		// for the stream.
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		shadowOf(AppStart.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as the ringtone", toast());
	}

	// Index of the first fully visible row, the measure of where the list was left.
	private static int firstRow(Activity screen) {
		return ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	@Test
	@Config(qualifiers = "w320dp-h320dp")
	public void theTrackInfoDialogItsScrollAndTheListPositionAreKept() throws Exception {
		// Screen s shows info for row 2 - s: row 0, the stream, on screen 2, row 1 on screen 1 and
		// row 2 on screen 0; that row is also expected to be the first fully visible one.
		for (int s = 2; s >= 0; s--) {
			ActivityController<? extends Activity> controller = open(s);
			choose(controller.get(), 2 - s, R.string.audio_context_menu_track_info);
			Dialog shown = dialog();
			String title = text(shown, R.id.title_text);
			// the live stream's status is longer than the dialog
			shown.findViewById(R.id.scrollview).scrollTo(0, 40);
			// After recreating, a new dialog is expected to be showing with the same title,
			// keeping the 40 px offset only for the stream, whose content can scroll.
			controller.recreate();
			deliver();
			idleFor(100);
			assertTrue(dialog() != shown && dialog().isShowing());
			assertEquals(title, text(dialog(), R.id.title_text));
			// The other dialogs fit their content, so their scroll stays at 0.
			assertEquals(s == 2 ? 40 : 0, dialog().findViewById(R.id.scrollview).getScrollY());

			// the list comes back where it was left
			assertEquals(2 - s, firstRow(controller.get()));
			// The old screen is paused and stopped before a new one opens, and the new one must
			// also show row 2 - s first.
			controller.pause().stop();
			Activity screen = open(s).get();
			idleFor(100);
			assertEquals(2 - s, firstRow(screen));
		}
	}

	@Test
	public void aTrackInfoFetchUnderWayGoesOnWhenTheScreenIsRecreatedBeforeItsPlaylistIsLoaded() throws Exception {
		for (int s = 0; s < 3; s++) {
			ActivityController<? extends Activity> controller = open(s);
			Activity screen = controller.get();
			choose(screen, ASSET_ROW[s], R.string.audio_context_menu_track_info);
			String title = text(dialog(), R.id.title_text);
			// The first dialog is closed and info is asked for again without deliver, so that
			// fetch is still under way when the screen is recreated.
			answer(DialogInterface.BUTTON_POSITIVE);
			screen.onContextItemSelected(entry(screen, ASSET_ROW[s], R.string.audio_context_menu_track_info));
			// the podcast's screen loads its playlist afresh; the others wait for theirs while their manager is at work
			if (s != 1) {
				// Writes EXPANDING as STATUS in the shared preferences named from the package, the
				// screen's local class name and ".PlaylistManager", so the recreated screen finds
				// its manager still at work.
				screen.getSharedPreferences("com.mivorio.dev794332.app1074802." + screen.getLocalClassName() + ".PlaylistManager", 0).edit()
						.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
			}
			controller.recreate();
			deliver();
			// The recreated screen shows the dialog for the same track.
			assertEquals(title, text(dialog(), R.id.title_text));
		}
	}

	@Test
	public void shareTextNamesArtistAlbumAndYear() throws Exception {
		// the podcast's episodes carry the feed's author, title and year; that screen names the album first
		Activity screen = open(1).get();
		// Episode 1 is read from the service's playlist, so the expected year and URL come from
		// the expanded feed.
		AudioItem episode = audio.getPlaylist().getItem(1);
		choose(screen, 1, R.string.audio_context_menu_share);
		assertEquals("Listening to Episode 1: Minor third (Mivorio Sound Notes, Mivorio Audio, " + episode.year + ") " + episode.url,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Each row gives artist, album, year and the expected bracket text; null parts are dropped
		// along with their commas, so only an artist of "A" gives "A".
		String[][] tags = {{"A", "B", "2004", "A, B, 2004"}, {null, "B", "2004", "B, 2004"}, {"A", null, null, "A"}, {null, null, "2004", "2004"}};
		// s takes only 0 and 2, since the podcast screen is checked above.
		for (int s = 0; s < 3; s += 2) {
			screen = open(s).get();
			// the service has the screen's list once it plays from it
			tap(screen, 0);
			AudioItem item = audio.getPlaylist().getItem(1);
			for (String[] tag : tags) {
				// The fields of the service's item are set directly, and the share reads them when
				// the entry is chosen.
				item.artist = tag[0];
				item.album = tag[1];
				item.year = tag[2];
				choose(screen, 1, R.string.audio_context_menu_share);
				// The URL is appended only for remote items.
				assertEquals("Listening to " + item.title + " (" + tag[3] + ")" + (item.isRemote() ? " " + item.url : ""),
						shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	@Test
	public void theTagsDialogShowsAYearOf4Or7Or10Characters() throws Exception {
		Activity screen = open(0).get();
		// Only years of 4, 7 or 10 characters are shown; the 2-, 6- and 8-character values here
		// are expected to be hidden, so text() returns null.
		String[] years = {"2004", "2004-05", "2004-05-17", "04", "2004-5", "May 2004"};
		for (String year : years) {
			// reset clears the previous round's tag, so only this year is registered.
			ShadowMediaMetadataRetriever.reset();
			ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
			choose(screen, 2, R.string.audio_context_menu_track_info);
			assertEquals(year.length() == 4 || year.length() == 7 || year.length() == 10 ? year : null, text(dialog(), R.id.year_text));
			// The dialog is closed before the next round opens a new one.
			answer(DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Test
	public void theRepeatButtonCyclesOffOneTrackAllTracks() throws Exception {
		// Starting from off, each click moves to ONE_TRACK, then ALL_TRACKS, then OFF, so three
		// clicks end where they began and the next screen starts from off too.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			for (int i = 0; i < 3; i++) {
				click(screen, R.id.indicator_repeat);
				assertEquals(toasts[i], toast());
				assertEquals(modes[i], audio.getPlaylist().repeatMode);
				assertTrue(menu(screen).findItem(checked[i]).isChecked());
			}
		}
	}

	@Test
	public void aRefusedPermissionClearsThePendingRequest() throws Exception {
		for (int s = 0; s < 3; s++) {
			Activity screen = open(s).get();
			// Storage is refused first, then writing settings is refused on the settings screen;
			// either refusal is expected to drop the pending request.
			choose(screen, ASSET_ROW[s], R.string.audio_context_menu_alarm_sound);
			grantStorage(screen, false);
			allowWritingSettings(false);
			choose(screen, ASSET_ROW[s], R.string.audio_context_menu_alarm_sound);
			answer(DialogInterface.BUTTON_POSITIVE);
			returnFromSettings(screen, false);

			// a late answer of the settings screen, with both allowed by then, sets no sound
			allowWritingSettings(true);
			shadowOf(AppStart.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// An activity result replayed after both permissions were granted must start no
			// service, because no request is pending any more.
			shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
			assertNull(shadowOf(AppStart.app()).peekNextStartedService());
			// Storage is denied again so the next screen starts without it.
			shadowOf(AppStart.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
}
