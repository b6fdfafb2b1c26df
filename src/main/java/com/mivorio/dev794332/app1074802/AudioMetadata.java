package com.mivorio.dev794332.app1074802;

import android.media.MediaMetadataRetriever;

// The tags of an audio file; a tag the file lacks is null
public class AudioMetadata {

	public String title;
	public String album;
	public String artist;
	public String year;

	// Reads the tags of the retriever's data source
	static AudioMetadata read(MediaMetadataRetriever retriever) {
		AudioMetadata metadata = new AudioMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (metadata.artist == null) {
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (metadata.year == null) {
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		return metadata;
	}

}
