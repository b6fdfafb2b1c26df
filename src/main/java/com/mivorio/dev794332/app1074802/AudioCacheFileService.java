package com.mivorio.dev794332.app1074802;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write cache index files for AudioCacheService. Each request
 * is handled on the worker thread and answered by one local broadcast that carries the request's
 * extras. A service started with startForegroundService passes a notification id and goes to the
 * foreground as soon as it is created.
 */
abstract class AudioCacheFileService extends IntentService {

	static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1074802.extra.FILENAME";
	private final int notificationId;

	AudioCacheFileService(String name, int notificationId) {
		super(name);
		this.notificationId = notificationId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (notificationId != 0) {
			// The channel is the one AudioCacheService creates
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.status_saving_cache))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setShowWhen(false)
					.build());
		}
	}

	final void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
