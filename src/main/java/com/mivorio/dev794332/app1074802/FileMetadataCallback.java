package com.mivorio.dev794332.app1074802;

// Receives a file's tags, or null when they could not be read
public interface FileMetadataCallback {
	void onMetadata(String url, AudioMetadata metadata);
}
