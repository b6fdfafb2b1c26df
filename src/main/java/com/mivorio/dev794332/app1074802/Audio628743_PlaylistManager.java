/*
 * Loads, expands and saves one shared playlist on a background worker and reports each outcome
 * through local broadcasts. Requests arrive as intents. onStartCommand handles a cancel request at
 * once on the main thread by flagging the active loader and builder, while onHandleIntent runs
 * load, expand and save requests one at a time. The playlist sits in a static field that callers
 * also read, so a load or expand replaces whatever a later save writes. Each status change is also
 * written to private SharedPreferences, so the static status queries can answer from any component
 * without binding to the service.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628743_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it. A new instance is created for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * In-memory copy of the status that setStatus also persists. Its name is copied into error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread. The worker checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a successful load or expand. Expand and save read it as their input.
     */
    static private Playlist currentPlaylist;
// Accessors
	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    static final private String prefsName = "com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager";

	public Audio628743_PlaylistManager()
	{
		super("Audio628743_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy. If it were handled in onHandleIntent it would wait behind the
		// running job.
		if (_intent != null) {
			final String action = _intent.getAction();
			if (Audio628743_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                this.stopSelf();
            }
        }
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(_intent, _flags, _startId);
	}

	@Override
	protected void onHandleIntent(Intent _intent)
	{
        // Warning: not on the UI thread!
		if (_intent != null) {
			final String action = _intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                Intent bcastIntent;

                // LOADING is persisted first so isLoadingOrExpanding reports busy for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
				final String filename = _intent.getStringExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILENAME);
				// Default maximum age is one day
				long maxAge = _intent.getLongExtra(Audio628743_PlaylistManager.EXTRA_PARAM_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips the loader and sends an error broadcast carrying
				// ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check whether loading was cancelled
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Audio628743_PlaylistManager.setCurrentPlaylist(playlist);
                            bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
                            bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without cancelling. The status
                        // extra then holds NOT_FOUND, STALE or ERROR_LOADING, which lets receivers
                        // tell an old file from a missing one.
                        bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_STATUS, status.name());
                        bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audio628743_PlaylistManager.getCurrentPlaylist();
                if (playlistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    String originalPlaylistId = playlistToExpand.id;

                    Intent bcastIntent;
                    // All four resource ids are needed. A missing extra defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    int filesResId = _intent.getIntExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResId = _intent.getIntExtra(Audio628743_PlaylistManager.EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descsResId = _intent.getIntExtra(Audio628743_PlaylistManager.EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = _intent.getIntExtra(Audio628743_PlaylistManager.EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = _intent.getStringExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILENAME);
                    // Only an empty filename blocks the save here. A null filename with the flag
                    // true still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && _intent.getBooleanExtra(Audio628743_PlaylistManager.EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion returns early, before any builder is
                    // made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources r = Audio628743_PlaylistManager.this.getResources();
                        if (r != null) {
                            // The builder is kept in a field so a cancel can reach it in the
                            // middle of a build. It keeps the original id and name, so the
                            // expanded playlist replaces the same id.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (playlistBuilder != null) {
                                final String[] tempFiles = r.getStringArray(filesResId);
                                final String[] tempTitles = r.getStringArray(titlesResId);
                                final String[] tempDescs = r.getStringArray(descsResId);
                                final String[] tempTypes = r.getStringArray(trackTypesResId);
                                playlistBuilder.description = playlistToExpand.description;
                                playlistBuilder.author = playlistToExpand.author;
                                playlistBuilder.imageUrl = playlistToExpand.imageUrl;
                                playlistBuilder.link = playlistToExpand.link;
                                // The four arrays are passed together as parallel per-track data:
                                // file, title, description and type.
                                expandedPlaylist = playlistBuilder.addTracks(tempFiles, tempTitles, tempDescs, tempTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during build discards its result, even if build returned
                    // a playlist.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist from before expansion, not the
                        // expanded copy.
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null) {
                            // Send broadcast - setting the expanded version as current in case save then fails
                            bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio628743_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                            bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // The status then moves from EXPANDED to SAVING, and ends as SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = _intent.getStringExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILENAME);

				// A null current playlist reaches savePlaylist and ends as ERROR_SAVING.
				Playlist playlistToSave = Audio628743_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Stores a fresh loader in the field so a cancel can reach it. Returns null on cancel,
	 * failure, stale data, a missing file or an IO error, and sets the status to match. The caller
	 * sends the broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed: nothing loaded; a failure is ERROR_LOADING
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // Example: timestamp 1000 and now 5000 give an age of 4000 ms, which passes
                    // the one-day default of 86400000. A maxAge of 0 turns the check off. A
                    // negative age, from a timestamp later than now, counts as stale.
                    long age = now - loader.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loaded = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh loads. Stale files are never turned
                        // into a Playlist.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // A missing file becomes NOT_FOUND rather than an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

	/**
	 * Success sets SAVED, broadcasts and returns. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING means onDestroy will not cancel this
            // write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on any failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * The field and the preferences are updated together. commit writes synchronously, so another
	 * component that calls getStatus right after sees the new value.
	 */
	private void setStatus (PlaylistStatus _status) {
		status = _status;
        saveStatus("STATUS", _status);
	}

    private void saveStatus (String name, PlaylistStatus status) {
        final SharedPreferences settings = Audio628743_PlaylistManager.this.getSharedPreferences(
            prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written. valueOf needs the stored string to match a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper _ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = _ctxWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String st = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(st);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper _ctxWrapper) {
        boolean busy = false;
        if (getStatus(_ctxWrapper) == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    /**
     * True only for LOADING or EXPANDING, as read from the persisted status rather than the
     * instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper _ctxWrapper) {
        boolean busy = false;
        PlaylistStatus status = getStatus(_ctxWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            busy = true;
        }
        return busy;
    }

    /**
     * Same check as above, but for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper _ctxWrapper) {
        boolean busy = false;
        PlaylistStatus status = getStatus(_ctxWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            busy = true;
        }
        return busy;
    }

// Intent creation
	static Intent createLoadIntent(Context _context, String _filename) {
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent uses
		// one day instead.
		final Intent intent = new Intent(ACTION_LOAD, null, _context, Audio628743_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, _filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);
		return intent;
	}

// Broadcast methods
    private void broadcastSaved(String _filename) {
        Intent bcastIntent;
        bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILENAME, _filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Reads the status field, so callers set the status before calling. Filename and id are added
     * only when not null.
     */
    private void broadcastError(String _filename, String _playlistId) {
        Intent bcastIntent;
        bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_STATUS, status.name());
        if (_filename != null)
            bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_FILENAME, _filename);
        if (_playlistId != null)
            bcastIntent.putExtra(Audio628743_PlaylistManager.EXTRA_PARAM_PLAYLIST_ID, _playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

// Constants
	static final public String getActionPrefix() { return "com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager."; }

	/**
	 * Actions share the getActionPrefix namespace, while the extras use a separate fixed prefix.
	 */
	static final private String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	static final private String EXTRA_PARAM_FILENAME =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME";
	static final private String EXTRA_PARAM_PLAYLIST_ID =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID";
	static final private String EXTRA_PARAM_MAX_AGE =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final private String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	static final private String EXTRA_PARAM_FILES_RES_ID =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILES_RES_ID";
	static final private String EXTRA_PARAM_TITLES_RES_ID =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.TITLES_RES_ID";
	static final private String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final private String EXTRA_PARAM_TRACK_TYPES_RES_ID =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final private String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final private String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";

	static final private String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	// "broadcast" to indicate loading has completed and Activity should check for these intent extras
	static final public String ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	static final public String ACTION_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final public String ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final public String ACTION_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static final public String ACTION_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	/**
	 * Holds a PlaylistStatus name, so receivers can turn it back into a constant with valueOf.
	 */
	static final public String EXTRA_PARAM_STATUS =
			"com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS";
}
