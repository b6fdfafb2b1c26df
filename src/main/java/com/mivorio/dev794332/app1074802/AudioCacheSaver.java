/*
 * Each request names a cache file, and SAVED or ERROR is broadcast with the request's extras once
 * the registered map is written.
 */
package com.mivorio.dev794332.app1074802;

import android.content.Intent;

import java.io.IOException;

// Writes the cache map that AudioCacheService registered under FILENAME to that app-private file
public class AudioCacheSaver extends AudioCacheFileService {

	public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev794332.app1074802.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		// The nonzero notification id makes the base service enter the foreground in onCreate.
		super("AudioCacheSaver", R.id.audio_cache_save_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.findCache(fileName);
		String result = BROADCAST_ACTION_ERROR;
		// With no map registered under the name, nothing is written and ERROR is sent.
		if (cache != null) {
			try {
				cache.writeFile(this, fileName);
				result = BROADCAST_ACTION_SAVED;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		broadcast(result, intent);
	}

}
