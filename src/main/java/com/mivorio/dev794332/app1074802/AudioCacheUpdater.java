package com.mivorio.dev794332.app1074802;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than AudioCacheService's current one: KEY is
 * marked downloaded to PATH in the cache AUDIO_CACHE_FILENAME, in its registered map if there is
 * one, else in its file, and the file is written.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev794332.app1074802.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev794332.app1074802.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev794332.app1074802.extra.PATH";
	public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev794332.app1074802.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", R.id.audio_cache_update_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = BROADCAST_ACTION_ERROR;
		try {
			AudioCacheMap cache = AudioCacheService.findCache(fileName);
			if (cache == null) {
				try {
					cache = AudioCacheMap.readFile(this, fileName);
				} catch (FileNotFoundException notFound) {
					// The cache was never saved: it starts with this download
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cache.writeFile(this, fileName);
			result = BROADCAST_ACTION_SAVED;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		broadcast(result, intent);
	}

}
