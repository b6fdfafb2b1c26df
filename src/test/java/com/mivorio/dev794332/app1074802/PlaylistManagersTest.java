/*
 * Runs each PlaylistManager IntentService class in MANAGERS through the same scenarios, calling
 * all of them by reflection. A scenario first puts a Playlist in place with the static
 * setCurrentPlaylist, then builds an intent whose action is the class's getActionPrefix plus an
 * action name and whose FILENAME extra names the file. handle calls onHandleIntent directly on the
 * test thread, idles the main looper and returns the short names of the broadcasts the receiver
 * caught, in order; service registers that receiver afresh for each instance and unregister
 * removes it after each test. getCurrentPlaylist and getStatus then give the outcome.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * Each of the seven playlist managers driven by its intents, as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Every test repeats its whole scenario once for each of these seven classes, so a manager
	 * that behaves differently fails the loop at its class.
	 */
	private static final Class<?>[] MANAGERS = { Audio628737_PlaylistManager.class, Audio628738_PlaylistManager.class,
			Audio628739_PlaylistManager.class, Audio628741_PlaylistManager.class, Audio628742_PlaylistManager.class,
			Audio628743_PlaylistManager.class, Audio628747_PlaylistManager.class };
	/**
	 * Prefix of the extras, shared by all managers, unlike the action names, which come from each
	 * class's getActionPrefix.
	 */
	private static final String EXTRA = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.";

	/**
	 * Robolectric's application, used as the context for builders, file output and the
	 * LocalBroadcastManager.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * One receiver for the whole test; handle clears broadcasts before each intent, so index 0 is
	 * always the first broadcast of the latest intent.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@After
	public void unregister() {
		// LocalBroadcastManager ignores the unregistering of a receiver it does not hold, so this
		// runs safely even when a test never called service.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Test
	public void expandFetchesTheFeedSavesItAndLoadsItBackUnderTheSameId() throws Exception {
		// The feed that EXPAND fetches is served on port 8765; the finally block stops the server
		// even when an assertion fails, so the port is free again.
		HttpServer server = StandInServer.start(8765);
		try {
			for (Class<?> manager : MANAGERS) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
				// The path becomes the playlist's id, which the PLAYLIST_ID extra of the
				// broadcasts is expected to carry.
				builder.path = "Audio628742/playlist_4";
				statics(manager, "setCurrentPlaylist").invoke(null, builder.build());

				// The four resource arrays give the tracks to expand from, and
				// SAVE_AFTER_EXPANDING makes the manager also write the file, so two broadcasts
				// are expected, the expansion first.
				Intent expand = intent(manager, "action.EXPAND", "Audio628742_playlist.json");
				expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio628742_track_files);
				expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio628742_track_titles);
				expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio628742_track_descriptions);
				expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio628742_track_types);
				expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
				assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, expand));
				assertEquals("Audio628742/playlist_4", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
				Playlist expanded = current(manager);
				// After saving, the status is SAVED.
				assertEquals(PlaylistStatus.SAVED, status(manager));

				// The asset entry stays; the feed's two episodes become remote tracks
				assertEquals(3, expanded.size());
				assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).trackType);
				AudioItem episode = expanded.getItem(1);
				assertEquals("http://localhost:8765/podcast/episode1.wav", episode.url);
				assertEquals("Episode 1: Minor third", episode.title);
				// The episodes are expected to be remote tracks that are not live, unlike a
				// stream.
				assertTrue(episode.isRemote() && !episode.trackType.isLive());
				assertEquals("http://localhost:8765/podcast/episode2.wav", expanded.getItem(2).url);
				assertEquals("Mivorio Audio", expanded.author);
				assertEquals("http://localhost:8765/podcast/cover.png", expanded.imageUrl);
				assertEquals("http://localhost:8765/podcast/", expanded.link);
				assertEquals("Short sound sketches, one interval per episode.", expanded.description);

				// LOAD reads the file just saved and replaces the current playlist with a new
				// object that matches the expanded one by id, tracks and link.
				assertEquals(Arrays.asList("PLAYLIST_LOADED"),
						run(manager, intent(manager, "action.LOAD", "Audio628742_playlist.json")));
				Playlist loaded = current(manager);
				assertNotSame(expanded, loaded);
				assertTrue(loaded.isSamePlaylist(expanded));
				assertEquals("Audio628742/playlist_4", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
				assertEquals(expanded.size(), loaded.size());
				// Tracks are compared with isSameTrack because the loaded items are different
				// objects from the expanded ones.
				for (int i = 0; i < loaded.size(); i++) {
					assertTrue(loaded.getItem(i).isSameTrack(expanded.getItem(i)));
				}
				assertEquals(expanded.link, loaded.link);
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void saveThenLoadFreshStaleOrMissing() throws Exception {
		for (Class<?> manager : MANAGERS) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
			builder.path = "Audio628739/playlist_2";
			// A repeat mode and a current index of 2 are set so the load can show that both
			// survive the save and load round trip.
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			Playlist playlist = builder.addTracks(context, R.array.Audio628739_track_files, R.array.Audio628739_track_titles,
					R.array.Audio628739_track_descriptions, R.array.Audio628739_track_types).build();
			playlist.setCurrentIndex(2);
			statics(manager, "setCurrentPlaylist").invoke(null, playlist);
			assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(manager, intent(manager, "action.SAVE", "p.json")));
			assertEquals(PlaylistStatus.SAVED, status(manager));

			assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager, intent(manager, "action.LOAD", "p.json")));
			Playlist loaded = current(manager);
			// A successful load leaves the status FRESH, not SAVED.
			assertEquals(PlaylistStatus.FRESH, status(manager));
			assertTrue(loaded.isSamePlaylist(playlist));
			assertEquals(2, loaded.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			// The builder's path is expected back as the folder of the loaded playlist.
			assertEquals("Audio628739/playlist_2", loaded.folder);
			// The loaded playlist is expected to be known to AudioService, so findPlaylist with
			// its id returns that very object.
			assertSame(loaded, AudioService.findPlaylist(loaded.id));

			// Sleeping 5 ms makes the file older than the MAX_AGE_MILLISECS of 1, so the load
			// reports STALE in its status extra and loads nothing.
			Thread.sleep(5);
			Intent stale = intent(manager, "action.LOAD", "p.json");
			stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(manager, stale));
			assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

			// A file that does not exist gives NOT_FOUND both in the broadcast and in the stored
			// status.
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(manager, intent(manager, "action.LOAD", "missing.json")));
			assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.NOT_FOUND, status(manager));

			// A file that is there but no playlist: the read fails without throwing
			FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
			// A lone opening brace is not a complete JSON document, so reading fails; the expected
			// outcome is an ERROR_LOADING status, not an exception out of onHandleIntent.
			out.write("{".getBytes("UTF-8"));
			out.close();
			assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(manager, intent(manager, "action.LOAD", "bad.json")));
			assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.ERROR_LOADING, status(manager));
		}
	}

	@Test
	public void cancelEndsLoadsAndExpansionsAsCancelled() throws Exception {
		for (Class<?> manager : MANAGERS) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
			builder.path = "Audio628742/playlist_4";
			statics(manager, "setCurrentPlaylist").invoke(null, builder.build());
			// The same instance takes the CANCEL, which goes through onStartCommand, and then
			// handles both later intents; run would build a new instance for each.
			IntentService service = service(manager);
			service.onStartCommand(intent(manager, "action.CANCEL", null), 0, 1);

			// After the cancel, LOAD is expected to end in one ERROR broadcast with
			// CANCELLED_LOADING, and EXPAND likewise with CANCELLED_EXPANDING, still carrying the
			// playlist's id.
			assertEquals(Arrays.asList("ERROR"), handle(manager, service, intent(manager, "action.LOAD", "p.json")));
			assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.CANCELLED_LOADING, status(manager));
			assertEquals(Arrays.asList("ERROR"), handle(manager, service, intent(manager, "action.EXPAND", "p.json")));
			assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));
			assertEquals("Audio628742/playlist_4", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
	}

	/**
	 * Finds a method by name alone, ignoring parameter types, returns the first declared match and
	 * opens it for reflective calls; its callers invoke it with a null receiver, so only static
	 * methods work with it, and an AssertionError names a class that lacks the method.
	 */
	private static Method statics(Class<?> manager, String name) {
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError(manager + " has no " + name);
	}

	private Playlist current(Class<?> manager) throws Exception {
		return (Playlist) statics(manager, "getCurrentPlaylist").invoke(null);
	}

	private PlaylistStatus status(Class<?> manager) throws Exception {
		// getStatus takes the context as its only argument.
		return (PlaylistStatus) statics(manager, "getStatus").invoke(null, context);
	}

	private static String prefix(Class<?> manager) throws Exception {
		// getMethod finds only public methods, inherited ones included, and the null receiver
		// requires getActionPrefix to be static.
		return (String) manager.getMethod("getActionPrefix").invoke(null);
	}

	private Intent intent(Class<?> manager, String action, String filename) throws Exception {
		// An explicit intent addressed to the manager class; the FILENAME extra is put even when
		// it is null, as for CANCEL.
		return new Intent(prefix(manager) + action, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	@SuppressWarnings("unchecked")
	private IntentService service(Class<?> manager) throws Exception {
		// Robolectric builds and creates the service without starting it; the cast is unchecked
		// because MANAGERS holds Class<?> values.
		IntentService service = Robolectric.buildIntentService((Class<IntentService>) manager).create().get();
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix(manager) + "broadcast." + event);
		}
		// IntentFilter matching requires every category of a broadcast to be listed in the filter,
		// so adding DEFAULT lets broadcasts carrying it through, while broadcasts with no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Unregistering first leaves the single receiver with only this filter, since every call
		// registers the same receiver object.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		return service;
	}

	/** Runs the intent through a new manager instance, as its worker thread would. */
	private List<String> run(Class<?> manager, Intent intent) throws Exception {
		return handle(manager, service(manager), intent);
	}

	/** Returns the names of the broadcasts the intent's handling sent, in order. */
	private List<String> handle(Class<?> manager, IntentService service, Intent intent) throws Exception {
		broadcasts.clear();
		// getDeclaredMethod finds only methods the class itself declares, so each manager must
		// declare onHandleIntent; it is protected, hence setAccessible.
		Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// invoke runs the handling synchronously on the test thread, so it has finished on return;
		// an exception it throws comes back wrapped in InvocationTargetException.
		onHandleIntent.invoke(service, intent);
		// Idling delivers any broadcasts that were posted to the main looper instead of sent
		// synchronously.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent broadcast : broadcasts) {
			// Strips the class's prefix and "broadcast.", so "<prefix>broadcast.PLAYLIST_SAVED"
			// becomes "PLAYLIST_SAVED".
			names.add(broadcast.getAction().substring((prefix(manager) + "broadcast.").length()));
		}
		return names;
	}
}
