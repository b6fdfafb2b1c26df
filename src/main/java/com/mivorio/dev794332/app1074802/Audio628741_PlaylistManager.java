/*
 * Runs playlist load, expand and save requests. onHandleIntent dispatches on the intent action:
 * loading and saving go through a PlaylistLoader, and expansion builds a new Playlist from four
 * resource string arrays with a PlaylistBuilder. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, and announces its result as a local
 * broadcast. Loaded and expanded playlists are kept in a static field, which expand and save
 * requests also take as their input. A cancel intent is handled on the calling thread in
 * onStartCommand, which flags the active loader or builder; the worker checks those flags once the
 * work returns.
 */
package com.mivorio.dev794332.app1074802;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev794332.app1074802.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app1074802.Playlist.PlaylistLoader;
import com.mivorio.dev794332.app1074802.Playlist.PlaylistLoader.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences, so other components can query it through
 * getStatus().
 */
public class Audio628741_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers. It is written by setCurrentPlaylist,
	 * broadcastLoaded and broadcastExpanded, and read as the input to expand and save requests.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; it is also copied into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader or builder so that a cancel arriving on the main thread can
	 * reach the object the worker is using; each load, save or expand replaces it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Only ever set to true, so after one cancel every later load or expand handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio628741_PlaylistManager() {
		super("Audio628741_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast method runs, since each one calls
		// broadcaster.sendBroadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished load unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = PlaylistFileState.CANCELLED;
		}
		// Cancel an unfinished expansion.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a cancel intent is passed in then set cancelled flag and shut down the service.
		// Otherwise carry on regardless.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are rejected; createLoadIntent
				// passes 0, which disables the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (loadFilename != null && !"".equals(loadFilename)) {
					final Playlist playlist = loadPlaylist(loadFilename, maxAgeMillisecs);
					// Any of three cancel signals turns the result into CANCELLED_LOADING, even
					// when a playlist was returned. The expander checked here may be left over
					// from an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else {
						// A null result means loadPlaylist has already set STALE, NOT_FOUND or
						// ERROR_LOADING, and broadcastNotLoaded carries that status.
						if (playlist != null) {
							broadcastLoaded(playlist, loadFilename);
						} else {
							broadcastNotLoaded(loadFilename);
						}
					}
				} else {
					// A missing or empty filename is reported as a loading error without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// Takes a local copy of the static field so the whole expansion works on one
					// playlist.
					final Playlist loadedPlaylist = currentPlaylist;
					if (loadedPlaylist != null) {
						final String expandingPlaylistId = loadedPlaylist.id;
						Playlist expandedPlaylist = null;
						// A missing id extra defaults to 0, which is not a valid resource id, so
						// getStringArray would throw Resources.NotFoundException; callers must
						// supply all four ids.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving after expansion needs the boolean extra; an empty filename turns
						// it off.
						final boolean saveAfterExpanding = !"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, loadedPlaylist.id);
							return;
						} else {
							final Resources res = getResources();
							if (res != null) {
								// Assigned to the field before building so that a cancel on the
								// main thread can stop it mid-build.
								expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypeNames = res.getStringArray(trackTypesResId);
									final PlaylistBuilder pb = expander;
									// Copies the loaded playlist's metadata so the expanded
									// playlist keeps its id, name, author, image, description and
									// link.
									pb.author = loadedPlaylist.author;
									pb.imageUrl = loadedPlaylist.imageUrl;
									pb.description = loadedPlaylist.description;
									pb.link = loadedPlaylist.link;
									expandedPlaylist = pb
										.addTracks(files, titles, descriptions, trackTypeNames)
										.build();
								}
							}
						}
						// Checked after build() returns, to catch a cancel that arrived while
						// tracks were being added.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandingPlaylistId);
						} else {
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is given the playlist from before expansion;
								// broadcastExpanded then replaces currentPlaylist with the
								// expanded one.
								AudioService.onPlaylistExpanded(loadedPlaylist);
								broadcastExpanded(expandedPlaylist);
								// Saving runs after the broadcast, so receivers see status
								// EXPANDED first, and SAVING and then SAVED or ERROR_SAVING
								// afterwards.
								if (saveAfterExpanding) {
									savePlaylist(expandedPlaylist, saveFilename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, expandingPlaylistId);
							}
						}
					} else {
						// Expansion needs a playlist that was already loaded or set.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
						// A null current playlist or filename makes savePlaylist report
						// ERROR_SAVING.
						savePlaylist(currentPlaylist, saveFilename);
					} else {
						if (ACTION_CANCEL.equals(action)) {
							// Cancelling is handled in onStartCommand.
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without failure or cancel and passes the age
	 * check; otherwise it returns null with the status already set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the file's age is measured from the time of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// Example: with a max age of 86400000 and a timestamp two hours old, the age
					// is 7200000, so the playlist is FRESH. A timestamp in the future gives a
					// negative age and STALE; a max age of 0 accepts any age.
					if (maxAgeMillisecs <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader keeps cancel requests pointed at the save; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on every failed path: a null playlist, a null or empty filename, or an
		// IOException; a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Writing to preferences lets getStatus answer from any component without access to this
		// instance.
		storeStatus(KEY_STATUS, status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so a getStatus() call made after this returns
				// sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. Preferences persist, so a stored value can be
	 * left over from an earlier run until the next setStatus. Values are written only through
	 * name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service that loads the given file with no age limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628741_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the saved playlist regardless of its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Broadcasting.

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast goes out, so a receiver calling getCurrentPlaylist() gets this
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one as the shared current playlist before
			// receivers are notified.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Callers pass a filename for load and save errors and a playlist id for expand errors; null
	 * values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	// Intent actions.

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Also the root of the broadcast actions, so the action names of every request and broadcast
	 * begin with it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1074802.Audio628741.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev794332.app1074802.Audio628741.PlaylistManager";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	private static final String KEY_STATUS = "STATUS";

	// Extras.

	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public so receivers can read the playlist id and the status name from the broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS";
}
