package com.mivorio.dev794332.app1074802;

// One entry of an AudioCacheMap: the state of a track's download and where its file lies
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	// The file is on disk and belongs to the cache
	public boolean cached;
	// Absolute path of the downloaded file, empty until a download is started
	public String fileName = "";
	String tempPath = "";
	// Resume position in the track
	int index;

	public static CacheItem empty() {
		return new CacheItem();
	}

	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.cached = cached;
		item.fileName = fileName;
		item.tempPath = tempPath;
		item.index = index;
		return item;
	}

}
