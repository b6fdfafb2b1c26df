package com.mivorio.dev794332.app1074802;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name for
 * AudioCacheService. MERGE_AND_DELETE travels back with the request's other extras.
 */
public class AudioCacheLoader extends AudioCacheFileService {

	public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ACTION_FILE_NOT_FOUND = "com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev794332.app1074802.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result = BROADCAST_ACTION_ERROR;
		try {
			AudioCacheService.registerCache(fileName, AudioCacheMap.readFile(this, fileName));
			result = BROADCAST_ACTION_LOADED;
		} catch (FileNotFoundException notFound) {
			result = BROADCAST_ACTION_FILE_NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		broadcast(result, intent);
	}

}
