/*
 * Drives AudioService under Robolectric through its play, pause, next, previous and stop intents,
 * and checks both its getters and the local broadcasts it sends. setUp creates the service, hands
 * it a three-track playlist whose URLs the ShadowMediaPlayer knows as LENGTH ms long, and
 * registers a receiver that turns each broadcast into a short string in heard. Each command goes
 * through send, which calls onStartCommand and then idles the main looper, so posted player
 * callbacks and broadcasts have run before the assertions. assertHeard compares heard and then
 * empties it, so each check sees only the broadcasts sent since the previous one.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Package prefix that the service's action and extra names are built on; the receiver strips
	 * PREFIX plus "broadcast." to get the short action name.
	 */
	private static final String PREFIX = "com.mivorio.dev794332.app1074802.";
	/**
	 * Media length in milliseconds that playlist registers for every URL; playToTheEnd idles one
	 * millisecond past it so the track's completion is reached.
	 */
	private static final int LENGTH = 10000;

	/**
	 * Broadcasts received since the last assertHeard, each as the short action name followed by at
	 * most one extra.
	 */
	private final List<String> heard = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// create() runs onCreate, so the service is ready for setPlaylist and for onStartCommand
		// calls.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = playlist("a", "b", "c");
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter();
		// One filter carrying all five broadcast actions, so heard records them in the order the
		// service sends them.
		for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// Registered on the LocalBroadcastManager of the service's context, which is
		// application-wide, so it is the same instance the service sends through.
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring((PREFIX + "broadcast.").length());
				String state = intent.getStringExtra(PREFIX + "extra.STATE");
				String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
				// Only the first non-null of state, text and error is appended: a STATE_CHANGED
				// with STATE Playing becomes "STATE_CHANGED Playing", and an empty now-playing
				// text gives "NOW_PLAYING_TEXT_CHANGED " with a trailing space, as the stop check
				// expects.
				heard.add(action + (state != null ? " " + state : text != null ? " " + text : error != null ? " " + error : ""));
			}
		}, filter);
	}

	// Remote tracks named after their titles, each described to the host's player as LENGTH ms long
	private static Playlist playlist(String... titles) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String title : titles) {
			String url = "http://localhost:8765/files/" + title + ".mp3";
			items.add(new AudioItem(url, title, "", AudioItem.TrackType.REMOTE));
			// addMediaInfo is static on ShadowMediaPlayer, so any player created later with this
			// URL as data source can prepare it and reports LENGTH as its duration.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		}
		return new Playlist("test", "test", items);
	}

	private void send(String action, int trackIndex) {
		// Calls onStartCommand directly instead of startService, then idles the main looper so the
		// work the service or its player posted there has run before the test looks.
		service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playToTheEnd() {
		// Advances the shadow clock by LENGTH + 1, that is 10001 ms, so a track that started at
		// position 0 passes its end and the end-of-track handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
	}

	private void assertHeard(String... broadcasts) {
		// The whole list must match in order, so an unexpected extra broadcast fails the check
		// just as a missing one does.
		assertEquals(Arrays.asList(broadcasts), heard);
		heard.clear();
	}

	@Test
	public void playsATrackAndMovesThroughThePlaylist() {
		// Playing index 1 is expected to announce the track, then its title "b", then Preparing
		// and Playing, in exactly that order.
		send(service.getPlayAction(), 1);
		assertHeard("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED b", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		// The playlist passed to setPlaylist is the object the service updates, so its current
		// index and its state field follow the service.
		assertEquals(AudioService.PlayerState.Playing, playlist.state);
		assertEquals(LENGTH, service.getDuration());

		// From "b", next moves to "c" and previous back to "b", leaving the index at 1 again.
		send(service.getNextAction(), 0);
		assertEquals("c", service.getNowPlayingText());
		send(service.getPreviousAction(), 0);
		assertEquals("b", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		// The next and previous broadcasts are not checked, so they are cleared by hand before the
		// pause check.
		heard.clear();

		// The seek and the pause together are expected to yield exactly one POSITION_CHANGED
		// followed by STATE_CHANGED Paused, and the position stays at 4000.
		service.seekTo(4000);
		send(service.getPauseAction(), 0);
		assertHeard("POSITION_CHANGED", "STATE_CHANGED Paused");
		assertEquals(4000, service.getCurrentPosition());
		// play on the paused track resumes it where it was
		send(service.getPlayAction(), 1);
		// Only the state change is expected here, with no TRACK_CHANGED or Preparing as on the
		// first play, and the position is still 4000.
		assertHeard("STATE_CHANGED Playing");
		assertEquals(4000, service.getCurrentPosition());

		// Stopping is expected to send an empty now-playing text, then Stopped, and to leave no
		// current item and a position of -1.
		send(service.getStopAction(), 0);
		assertHeard("NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped");
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void theEndOfTheLastTrackFollowsRepeatAndShuffle() {
		// Index 2 is the last of three tracks, so with the playlist's initial repeat mode its end
		// stops the player.
		send(service.getPlayAction(), 2);
		playToTheEnd();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		// With ONE_TRACK the end of track 2 starts the same item again and the service stays
		// Playing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		playToTheEnd();
		assertSame(playlist.getItem(2), service.getCurrentItem());
		assertEquals(AudioService.PlayerState.Playing, service.getState());

		// With ALL_TRACKS the end of the last track wraps around to item 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playToTheEnd();
		assertSame(playlist.getItem(0), service.getCurrentItem());

		// shuffled, each track plays once from the current one, then all stops
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The order is set on the playlist field directly and shuffle() then builds it, with item
		// 0 as the current track.
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		playlist.shuffle();
		HashSet<AudioItem> played = new HashSet<AudioItem>();
		// Each round records the item playing before its end, so three distinct items after three
		// ends mean every track played once, and the third end leaves the player Stopped.
		for (int i = 0; i < 3; i++) {
			played.add(service.getCurrentItem());
			playToTheEnd();
		}
		assertEquals(3, played.size());
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
	}

	@Test
	public void aTrackThatFailsToPlayStopsWithAnError() {
		// The first URL makes setDataSource throw an IOException, while the second plays and
		// reports MEDIA_ERROR_UNKNOWN 1000 ms into the track.
		Playlist broken = playlist("gone", "breaks");
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getItem(0).url), new IOException("404"));
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(broken.getItem(1).url))
				.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Replaces the playlist from setUp; the media info registered by playlist() for these URLs
		// was fetched back with getMediaInfo so the error could be scheduled on it.
		service.setPlaylist(broken);

		send(service.getPlayAction(), 0);
		// The failure is reported as a single ERROR broadcast whose message is "Unable to play "
		// followed by the track's title, and the player ends Stopped.
		assertHeard("ERROR Unable to play gone");
		assertEquals(AudioService.PlayerState.Stopped, service.getState());

		send(service.getPlayAction(), 1);
		// 1001 ms is one past the scheduled error offset; only the last broadcast is checked,
		// because the earlier ones belong to the start of playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		assertEquals("ERROR Unable to play breaks", heard.get(heard.size() - 1));
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
	}
}
