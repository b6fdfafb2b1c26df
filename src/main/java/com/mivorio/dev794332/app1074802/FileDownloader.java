/*
 * Downloads one file for each queued intent on the IntentService worker thread, and reports each
 * stage as a local broadcast that carries the request's extras plus the source URI. onHandleIntent
 * reads the request, and downloadFile resolves the target file and holds a Wi-Fi lock. It then
 * sends DOWNLOADING and hands the transfer to UrlDownloader with a BroadcastProgressListener,
 * which sends PROGRESS and reports cancellation back. A cancel is acted on in onStartCommand on
 * the main thread by setting volatile flags that the worker reads, and the fromUri and timestamp
 * fields let a cancel be matched to the running download. Most requests end with a DOWNLOADED,
 * CANCELLED or ERROR broadcast.
 */
package com.mivorio.dev794332.app1074802;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads files in the background and reports
 * the download state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev794332.app1074802.FileDownloader.action.CANCEL";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app1074802.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev794332.app1074802.extra.TIMESTAMP";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app1074802.extra.ERROR_MESSAGE";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev794332.app1074802.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app1074802.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app1074802.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app1074802.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev794332.app1074802.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev794332.app1074802.extra.TOTAL_BYTES";
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev794332.app1074802.FileDownloader.broadcast.PROGRESS";
	/**
	 * Written on the main thread by a matching cancel or by onDestroy and read on the worker
	 * thread after the transfer, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Source URI and timestamp of the running download, written by onHandleIntent and compared by
	 * onStartCommand when a cancel arrives.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the current download, kept so that a cancel can set its flag and make its next
	 * onProgress call return true.
	 */
	BroadcastProgressListener progressListener;

	public FileDownloader() {
		// The name passed to super names the IntentService worker thread.
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks any running download as cancelled so its listener reports cancellation at the next
		// progress call.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

				// Cancel if no from URI is given, or if it matches the current download and its timestamp is not older
				final boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
				// Example: a cancel stamped 500 matches a download started at 400 but not one
				// started at 600, and a zero on either side matches anything. A cancel without a
				// URI cancels whatever is running, while an empty URI cancels nothing.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// Reports the running download's URI, not the one in the cancel intent, with
					// the cancel intent's extras.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// super queues every intent for onHandleIntent, cancel intents included, and
		// onHandleIntent skips those.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is queued only so the service stops after it.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Kept in fields rather than locals so that a cancel arriving on the main thread can be
		// matched against this download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// An existing target is overwritten unless the caller passes false.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri != null && toPath != null) {
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a cancelled download is reported as cancelled even
			// when downloadFile returned a file.
			if (cancelled)
				broadcastCancelled(fromUri, intent);
			else if (toFile != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcastIntent.putExtras(intent.getExtras());
				broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	/**
	 * Returns the target file, or null when a parameter is null or the transfer threw an
	 * IOException, in which case the error broadcast has already gone out. With overwrite false
	 * and an existing target, nothing is downloaded and the existing file is returned. Throws
	 * IllegalArgumentException when the target is a directory and no file name can be derived.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
		if (fromUri != null && toPath != null) {
			// Attempt to determine the filename from the Uri just in case no filename was provided in the to path
			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				// No filename was provided in the to path, so attempt to determine the filename from the from Uri
				final String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, fileName);
			}

			if (overwrite || !toFile.exists()) {
				final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// The lock is not reference counted, so a single release frees it however often
				// acquire was called.
				WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						}
						catch (UnsupportedOperationException uoe) {
							uoe.printStackTrace();
						}
					}

					final String path = toFile.getAbsolutePath();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						broadcastIntent.putExtras(intent.getExtras());
					broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
					broadcastManager.sendBroadcast(broadcastIntent);

					// The listener gets a copy of the request intent for its progress extras and
					// is stored in a field so that a cancel can reach it.
					progressListener = new BroadcastProgressListener(fromUri, new Intent(intent));
					UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

					return toFile;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					broadcastError(fromUri, ioe.getMessage(), intent);
				}
				finally {
					// Runs after success and failure alike, and isHeld avoids releasing a lock
					// that acquire never took.
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
			else
				return toFile;
		}
		return null;
	}

	final class BroadcastProgressListener implements UrlDownloader.ProgressListener {
		volatile boolean cancelled;
		private long totalBytes;
		private Intent sourceIntent;
		private String fromUri;
		BroadcastProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}
		// Number of bytes between progress reports: 5% of the total, but at least 2 MB
		@Override
		public final int getProgressInterval() {
			// Example: a 100 MB total gives 5 MB between reports, but 5% of a 10 MB total is 512
			// KB, so the 2 MB floor applies. Before setTotalBytes is called, or with a total of
			// zero, the interval is 2 MB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		// Returns true when the download should stop
		@Override
		public final boolean onProgress(long bytesRead) {
			// After a cancel no more progress broadcasts are sent, and the returned true asks the
			// caller to end the transfer.
			if (!cancelled) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					broadcastIntent.putExtras(sourceIntent.getExtras());
				broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytesRead);
				broadcastIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}
	}

	/**
	 * Called from onStartCommand for a matching cancel and from onHandleIntent after a cancelled
	 * download.
	 */
	private void broadcastCancelled(final String fromUri, final Intent intent) {
		// Send the cancelled broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used for missing parameters, with a message from a string resource, and for a failed
	 * transfer, with the IOException's message.
	 */
	private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
		// Send the error broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
