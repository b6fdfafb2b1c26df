package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Index 0 holds the URL passed back and index 1 the metadata or Track; each callback
	 * overwrites both.
	 */
	private final Object[] delivered = new Object[2];

	private final FileMetadataCallback fileCallback = new FileMetadataCallback() {
		public void onMetadata(String url, AudioMetadata metadata) {
			delivered[0] = url;
			delivered[1] = metadata;
		}
	};

	private final ShoutcastCallback streamCallback = new ShoutcastCallback() {
		public void onMetadata(String url, Track track) {
			delivered[0] = url;
			delivered[1] = track;
		}
	};

	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until the background work ends; idling the main looper then runs anything the
		// task posted there, such as delivery of its result.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fileTagsAreRead() throws Exception {
		String path = "/sdcard/Music/song.mp3";
		// The shadow returns these values only for this exact path.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "2004-05-17");
		finish(new FileMetadataTask(fileCallback).execute(path));
		AudioMetadata tags = (AudioMetadata) delivered[1];
		assertEquals(path, delivered[0]);
		assertEquals("Song", tags.title);
		assertEquals("Artist", tags.artist);
		assertEquals("Album", tags.album);
		// no year tag: the date stands in
		assertEquals("2004-05-17", tags.year);
	}

	@Test
	public void streamStatusIsReadFromTheStreamServer() throws Exception {
		HttpServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
		try {
			String stream = "http://localhost:" + StandInServer.DEFAULT_PORT + "/live";
			// Reading from an open connection makes the server see one current listener while the
			// status is fetched.
			InputStream listener = new URL(stream).openStream();
			listener.read(new byte[100]);
			finish(new StreamMetadataTask(streamCallback).execute(stream));
			// Closed only after the task ends, so the listener counts stay at one during the
			// query.
			listener.close();
		} finally {
			server.stop(0);
		}
		Track track = (Track) delivered[1];
		assertEquals(1, track.streamStatus);
		assertEquals(1, track.currentListeners);
		assertEquals(1, track.uniqueListeners);
		// Peak is only checked from below.
		assertTrue(track.peakListeners >= 1);
		assertEquals(32, track.maxListeners);
		// the stand-in's files are 8 kHz, 8-bit mono: 64 kbit/s; the title is the file playing
		assertEquals(64, track.bitrate);
		assertTrue(new File("stubs/server/files/music/" + track.getSongTitle() + ".wav").isFile());
	}

	@Test
	public void statusPagesThatCannotBeReadGiveTheEmptyTrack() throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The task must request /7.html on the stream's host, since that is the only page served.
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>1,1,2,x,1,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
			// a count that is no number
			finish(new StreamMetadataTask(streamCallback).execute(stream));
			assertEquals(stream, delivered[0]);
			// assertSame expects the shared instance returned by Track.empty, not merely an equal
			// Track.
			assertSame(Track.empty(), delivered[1]);
		} finally {
			server.stop(0);
		}
		// nothing listening
		finish(new StreamMetadataTask(streamCallback).execute("http://localhost:" + server.getAddress().getPort() + "/live"));
		assertSame(Track.empty(), delivered[1]);
	}
}
