/*
 * Reads a file's tags in the background and passes them with their URL to the callback; an http(s)
 * URL is opened with empty headers, a file: URL by its path, anything else as a path.
 */
package com.mivorio.dev794332.app1074802;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a local file (a path or a file: URL) or of a remote http(s) file
public class FileMetadataTask extends TrackInfoTask<String, AudioMetadata> {

	private final FileMetadataCallback callback;
	/**
	 * Set in doInBackground so onPostExecute can report which URL the tags belong to.
	 */
	private String url;

	public FileMetadataTask(FileMetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioMetadata doInBackground(String... urls) {
		url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (AudioItem.isHttp(url)) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else if (url.startsWith("file:")) {
				retriever.setDataSource(Uri.parse(url).getPath());
			} else {
				retriever.setDataSource(url);
			}
			return AudioMetadata.read(retriever);
		} catch (RuntimeException e) {
			// A source that cannot be opened or read gives the callback null metadata rather than
			// a crash.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata) {
		callback.onMetadata(url, metadata);
	}

}
