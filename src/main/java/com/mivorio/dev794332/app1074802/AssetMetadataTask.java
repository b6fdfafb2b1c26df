/*
 * Reads the tags of the first descriptor passed to doInBackground and hands them to the callback
 * in onPostExecute, where null stands for a file the retriever rejected with a RuntimeException.
 */
package com.mivorio.dev794332.app1074802;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of an asset file; the descriptor is closed when done
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioMetadata> {

	private final FileMetadataCallback callback;

	public AssetMetadataTask(FileMetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit reading to the asset's own bytes within the larger file that
			// the descriptor opens.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return AudioMetadata.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata) {
		callback.onMetadata(null, metadata);
	}

}
