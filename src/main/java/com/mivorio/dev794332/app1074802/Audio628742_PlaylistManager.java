/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. A load reads a file through Playlist.PlaylistLoader
 * and rejects it when too old. An expand rebuilds the current playlist with tracks from
 * string-array resources, and a save writes the current playlist to a file. The static current
 * playlist is the shared input and output, and every step records a PlaylistStatus both in a field
 * and in shared preferences, which the static queries read.
 */
package com.mivorio.dev794332.app1074802;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audio628742_PlaylistManager extends IntentService {
	/**
	 * Shared by the whole process; the expand and save actions read it as input, and the load and
	 * expand actions replace it before broadcasting.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Loader of the latest load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Builder of the latest expansion; volatile for the same cross-thread cancellation as storage.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, in onStartCommand; once set, every later load on this instance ends
	 * as CANCELLED_LOADING and every later expansion as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest step of this instance; broadcastError and the not-loaded broadcast send its name, so
	 * it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Obtained in onCreate; every broadcast goes through it, so only receivers in this process get
	 * them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio628742_PlaylistManager() {
		super("Audio628742_PlaylistManager");
	}
	
	/**
	 * Lets other classes replace the playlist that expand and save act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; loads and expansions are cancelled
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isReading() || storage.isWriting())) {
				storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		// Unlike the loader, the builder is cancelled in any status while it is still pending or
		// running.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Prefix.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Here the loader is cancelled even during a save, unlike in onDestroy.
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Prefix.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Prefix.EXTRA_FILENAME);
				// Without EXTRA_MAX_AGE a file older than one day is stale; createLoadIntent
				// passes 0 instead, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(Prefix.EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// Fails before any loader is made; the error broadcast carries an empty name, or
				// no name extra at all for null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, since a cancelled loader just yields null; a
				// builder left cancelled from an earlier expansion also counts here.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A non-null playlist only comes from a fresh load, so status is already FRESH
				// here.
				if (playlist != null) {
					// Broadcast the event
					if (playlist != null) {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(Prefix.BROADCAST_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Set before sending, so receivers calling getCurrentPlaylist() see the new
			            // playlist.
			            currentPlaylist = playlist;
			            broadcastIntent.putExtra(Prefix.EXTRA_FILENAME, filename);
			            broadcastIntent.putExtra(Prefix.EXTRA_PLAYLIST_ID, playlist.id);
			            broadcaster.sendBroadcast(broadcastIntent);
			        }
					return;
				}
				
				// Reached for STALE, NOT_FOUND, or ERROR_LOADING (also a failed load). EXTRA_STATUS
				// tells receivers which one.
				Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(Prefix.BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(Prefix.EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(Prefix.EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(broadcastIntent);
			} else if (Prefix.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static, so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// fails for it.
				final int filesResId = intent.getIntExtra(Prefix.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Prefix.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Prefix.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(Prefix.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Prefix.EXTRA_FILENAME);
				// Saving also needs the extra set to true; a null filename passes the empty-string
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Prefix.EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = this.getResources();
					if (r != null) {
						// A new builder per expansion keeps the id and name of the current
						// playlist, so error broadcasts and the expanded broadcast carry the same
						// id.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(typesResId);
							// The metadata fields are carried over so the expanded playlist keeps
							// them.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
					
				// A cancel that arrives while addTracks or build runs is only noticed here, after
				// the build has returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the static playlist is swapped and the broadcast
					// is sent.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast the event
					if (newPlaylist != null) {
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(Prefix.BROADCAST_PLAYLIST_EXPANDED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Replaced before sending, as in the load path, so receivers read the
			            // expanded playlist.
			            currentPlaylist = newPlaylist;
			            broadcastIntent.putExtra(Prefix.EXTRA_PLAYLIST_ID, newPlaylist.id);
			            broadcaster.sendBroadcast(broadcastIntent);
			        }
					
					// The save runs after the broadcast on this worker thread, so the next queued
					// request waits for it.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
					return;
				}
				
				// Reached when resources are unavailable or the build returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else if (Prefix.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when the request is handled, not when it was
				// sent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Prefix.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Prefix.ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Keeps the new loader in storage so a cancel can reach it, and returns a playlist only when
	 * the load is neither cancelled, failed nor stale; otherwise it returns null with the reason
	 * in status, except that a cancel leaves LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before loading, so the time spent loading does not add to the
				// age.
				long loadedAtMillis = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged; a failed one is
				// ERROR_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// With the one-day default, a file stamped 25 hours earlier gives an age of
					// 90,000,000 ms, above 86,400,000, so it is STALE; a stamp later than now
					// gives a negative age and is STALE too.
					long age = loadedAtMillis - storage.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes playlist to filename through a new loader and broadcasts the save; a null playlist, a
	 * null or empty name, or a write error all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in storage so a cancel request can reach it, while onDestroy leaves it alone
			// because status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(Prefix.ACTION_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit blocks the worker thread until the write finishes, unlike apply.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status, so callers see the last step of any instance, even from an earlier
	 * run; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Prefix.ACTION_PREFIX, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Prefix.ACTION_LOAD, null,
				context, Audio628742_PlaylistManager.class);
		intent.putExtra(Prefix.EXTRA_FILENAME, filename);
		intent.putExtra(Prefix.EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Prefix.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Prefix.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancel happened; the
	 * filename and id extras are left out when null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Prefix.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Prefix.EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(Prefix.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(Prefix.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Gives public access to the private prefix, with a trailing dot.
	 */
	public static String getActionPrefix() {
		return Prefix.getActionPrefix();
	}
	
	/**
	 * Actions and broadcasts share one prefix, which also names the preferences file that holds
	 * the status, while extras use a different prefix.
	 */
	public static class Prefix {
		private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager";
		
		private static final String ACTION_BASE = ACTION_PREFIX + ".action.";
		public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
		public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
		public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
		public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
		
		private static final String BROADCAST_BASE = ACTION_PREFIX + ".broadcast.";
		public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
		public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
		
		private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1074802.PlaylistManager";
		public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
		public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
		public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
		
		private static String getActionPrefix() {
			return ACTION_PREFIX + ".";
		}
	}
}
