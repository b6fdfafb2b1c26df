package com.mivorio.dev794332.app1074802;

// Receives a stream's status, or Track.empty() when it could not be read
public interface ShoutcastCallback {
	void onMetadata(String url, Track track);
}
