package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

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
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fileTagsAreRead() throws Exception {
		String path = "/sdcard/Music/song.mp3";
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
	public void statusPagesThatCannotBeReadGiveTheEmptyTrack() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>1,1,2,x,1,128,Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
			// a count that is no number
			finish(new StreamMetadataTask(streamCallback).execute(stream));
			assertEquals(stream, delivered[0]);
			assertSame(Track.empty(), delivered[1]);
		} finally {
			server.stop(0);
		}
		// nothing listening
		finish(new StreamMetadataTask(streamCallback).execute("http://localhost:" + server.getAddress().getPort() + "/stream"));
		assertSame(Track.empty(), delivered[1]);
	}
}
