package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Every extra key and broadcast action the service uses starts with this string; the receiver
	 * strips it so results read as bare names such as "RINGTONE_SET".
	 */
	private static final String PREFIX = "com.mivorio.dev794332.app1074802.SetRingtoneService.";

	/** The host's media store, as far as the service and RingtoneManager use it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows in insertion order; a row's id is its index plus one, so the first insert gets id
		 * 1.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public String getType(Uri uri) {
			// Maps the id back to rows by subtracting one; an id with no row throws instead of
			// returning null.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private void setSound(String url, List<String> heard) {
		AudioItem item = new AudioItem(url, "Song", "", AudioItem.TrackType.REMOTE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "")
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		// onHandleIntent is called directly on the created service, so the work runs synchronously
		// on the test thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Runs work posted to the main looper so that local broadcasts reach the receiver before
		// the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aDownloadedTrackBecomesTheAlarmSound() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Registers the provider under "media" so inserts and type lookups for that authority land
		// in this instance.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);

		HttpServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
		try {
			setSound("http://localhost:" + StandInServer.DEFAULT_PORT + "/music/song.wav", heard);
			setSound("http://localhost:" + StandInServer.DEFAULT_PORT + "/music/none.wav", heard);
		} finally {
			// Stopped in finally so the fixed port is freed even when a request throws.
			server.stop(0);
		}
		assertEquals(List.of("RINGTONE_SET", "ERROR"), heard);
		// Only one row means the failed download inserted nothing.
		assertEquals(1, media.rows.size());
		ContentValues row = media.rows.get(0);
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		assertEquals("media", alarm.getAuthority());
		// Id 1 is the id insert returned for the first row, so the alarm default refers to the
		// downloaded track.
		assertEquals(1, ContentUris.parseId(alarm));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		assertEquals(false, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals("Song", row.getAsString(MediaStore.MediaColumns.TITLE));
		// The DATA column holds the saved file's path; its bytes must equal the served file's.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/music/song.wav")),
				Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
	}
}
