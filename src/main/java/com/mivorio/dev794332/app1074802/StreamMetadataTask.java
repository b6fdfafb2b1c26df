/*
 * Runs in the background with a stream URL, fetches /7.html from the same host and port, and
 * parses it with Track.parse. Any failure gives Track.empty(), which the callback receives on the
 * main thread together with the URL.
 */
package com.mivorio.dev794332.app1074802;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads a stream's status from the /7.html page of the server the stream comes from
public class StreamMetadataTask extends TrackInfoTask<String, Track> {

	private static final int TIMEOUT = 5000;
	/**
	 * Reading stops once 16 KB is collected; the last read can add up to one more 4 KB buffer.
	 */
	private static final int MAX_PAGE = 16 * 1024;

	private final ShoutcastCallback callback;
	private String url;

	public StreamMetadataTask(ShoutcastCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Track doInBackground(String... urls) {
		// Kept so onPostExecute can tell the callback which stream the result belongs to.
		url = urls[0];
		try {
			URL stream = new URL(url);
			// The host, port and scheme of the stream are kept and only the path is replaced; a
			// URL without a port gives -1, which means the default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server answers with the stream itself unless the client looks like a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return Track.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; page.size() < MAX_PAGE && (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
				return Track.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// Bad URLs, timeouts and I/O errors all give the empty track.
			return Track.empty();
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		// Runs on the main thread.
		callback.onMetadata(url, track);
	}

}
