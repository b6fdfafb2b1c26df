package com.mivorio.dev794332.app1074802;

// Implemented by AudioCacheService; its StatusListener hears every status change of an AudioCacheMap
public interface AudioCacheCallback {

	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

}
