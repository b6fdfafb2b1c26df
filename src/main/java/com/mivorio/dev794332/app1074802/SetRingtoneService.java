/*
 * Runs on the IntentService worker thread: onHandleIntent reads the item, asset folder and sound
 * type from the extras, and setSound does the work. setSound picks the public folder for the type
 * and has copy write the track there. It then swaps any media-store row for that path for a new
 * one and makes the new row's URI the default. Any false result or IOException ends in the ERROR
 * broadcast, and the toast is posted to the main looper because the worker thread cannot show it.
 */
package com.mivorio.dev794332.app1074802;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (from the assets, a
 * file, or by download) to the matching folder of the external storage, adds it to the media store
 * as a sound of that type and makes it the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Both the extra keys and the broadcast actions start with this prefix, so senders and
	 * receivers must use the same string.
	 */
	private static final String PREFIX = "com.mivorio.dev794332.app1074802.SetRingtoneService.";
	/**
	 * Used for both the connect and the read timeout of a download, in ms.
	 */
	private static final int TIMEOUT = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra the sound becomes the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays false when the item is missing, so a bare intent still gets the ERROR broadcast.
		boolean set = false;
		try {
			if (item != null) {
				set = setSound(item, folder, type);
			}
		} catch (IOException e) {
			// A failed copy, such as a non-200 answer, ends as an ERROR broadcast rather than
			// ending the service.
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
		// item.title is read only when set is true, and set can only be true when item was not
		// null.
		final String message = set ? getString(R.string.sound_set, item.title) : getString(R.string.sound_not_set);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// For example, TYPE_NOTIFICATION picks the notifications folder; TYPE_RINGTONE and any
		// other value pick the ringtones folder.
		String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(folderName);
		// An existing folder is used as it is; when it is missing and cannot be made, nothing is
		// copied and the caller sends ERROR.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		String name = Uri.parse(item.url).getLastPathSegment();
		File file = new File(dir, name == null ? "sound" : name);
		copy(item, folder, file);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// An empty or missing title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title == null || item.title.isEmpty() ? file.getName() : item.title);
		// The extension gives the type: "b.mp3" maps to audio/mpeg, and an unknown or missing
		// extension also falls back to audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/mpeg" : mimeType);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// A copy made before is in the store already; it is replaced
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		// A null URI means the store refused the row, and the copy stays on disk.
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// The system ignores a sound it cannot use, so the setting is read back
		return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}

	// Copies the track from the playlist's asset folder, a local file or its http(s) address
	private void copy(AudioItem item, String folder, File to) throws IOException {
		HttpURLConnection connection = null;
		InputStream in;
		// With folder "sounds" and url "a.mp3" the asset "sounds/a.mp3" is opened; with no folder
		// the url is the asset path.
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
		} else if (item.isRemote()) {
			connection = (HttpURLConnection) new URL(item.url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// The request is made here; only 200 is accepted, so any other code, including a
			// redirect, fails the copy.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// The finally block below is not reached yet, so the connection is closed here
				// before throwing.
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.url);
			}
			in = connection.getInputStream();
		} else {
			in = new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
		}
		// The nested finally blocks close the output, then the input and the connection, even when
		// a read or write throws.
		try {
			// An existing file at the target is truncated and overwritten.
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
