/*
 * Runs playlist work for other components on a background queue: loading a playlist file,
 * expanding the current playlist's tracks from string-array resources, and saving a playlist to a
 * file. Requests arrive as intents built with the ACTION_* names and extras, and results go out as
 * local broadcasts. The static currentPlaylist is the playlist state shared by all of them: load
 * and expand replace it, and save writes it out. Each step records a PlaylistStatus both in memory
 * and in shared preferences, so getStatus and its helpers can report progress without binding to
 * the service. A cancel intent is handled at once, ahead of the queue.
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

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a single worker thread, so
 * the load, expand and save branches never overlap within one instance. onStartCommand and
 * onDestroy run on the main thread.
 */
public class Audio628747_PlaylistManager extends IntentService {

    /**
     * Action names share getActionPrefix(), so they differ only by their suffix.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Broadcast actions
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Params
    private static final String EXTRA_FILENAME = getParamPrefix() + "extra.FILENAME";
    /**
     * Holds the maximum file age in milliseconds. A value of zero or less turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE = getParamPrefix() + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = getParamPrefix() + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = getParamPrefix() + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getParamPrefix() + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getParamPrefix() + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = getParamPrefix() + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = getParamPrefix() + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getParamPrefix() + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent carries no EXTRA_MAX_AGE. createLoadIntent always sends 0,
     * which skips the check.
     */
    private static final long defaultMaxAgeInMilliseconds =
            DateUtils.DAY_IN_MILLIS;            // 86400000L = 24 hours

    /**
     * Static, so the playlist outlives any one service instance and stays visible to other classes
     * through the accessors. Only the worker thread writes it here.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the main thread, in onStartCommand and onDestroy, reads
     * them and signals cancellation while the worker thread replaces them.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistBuilder expander;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent, this flag is never cleared, so for the rest of this instance
     * every later load ends as CANCELLED_LOADING and every later expand ends as
     * CANCELLED_EXPANDING.
     */
    volatile private boolean cancelled;

    // Accessors to let other classes get/set "current" playlist
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio628747_PlaylistManager() {
        super("Audio628747_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * The loader is left alone while status is SAVING, so a save that is in progress is not marked
     * cancelled when the service stops. Reads, writes and a pending or running expansion are
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // On destroy, cancel any ongoing loading/expanding activity
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * A cancel has to act here and not in onHandleIntent, because that runs only after every
     * earlier queued intent has finished. Passing the intent on to super still queues it, and the
     * CANCEL branch below then does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the intent that started this service was a cancel, set cancelled flag to indicate
        // that new loads/expands should not start, cancel the running loader and expander
        // and stop the service
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each branch sets a starting status first, so getStatus reflects the work before any file or
     * resource access begins.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {           // Load the specified playlist file

                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 24 hours. For example, 86400000 rejects
                // a file written 25 hours before the request.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, defaultMaxAgeInMilliseconds);
                // A null or empty filename skips the loader entirely and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    // Load the playlist from the file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If cancelled, don't broadcast a loaded playlist. Instead, set it to CANCELLED status
                    // and broadcast an error.
                    if (cancelled ||                                                        // if cancelled, or
                            (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {    // if loader or expander was cancelled

                        // This is reached when the service flag is set, or when the loader or an
                        // expander left from an earlier request reports cancellation. Any loaded
                        // playlist is then dropped without being stored.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {

                        if (playlist != null) {

                            if (playlist != null) {

                                // Broadcast the loaded playlist
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver that
                                // calls getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers tell why the load failed from this status, as set by
                            // loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }


                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }


            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

                // The playlist is read once into a local, so the rest of the expansion works on
                // one object even if currentPlaylist changes. It is the placeholder whose id, name
                // and metadata carry over into the expanded playlist.
                Playlist placeholderPlaylist = currentPlaylist;
                if (placeholderPlaylist != null) {

                    String playlistId = placeholderPlaylist.id;
                    // A missing resource extra defaults to 0, which names no resource, so all four
                    // IDs must be supplied for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. A null filename still reads the flag, and if
                    // it is true, savePlaylist rejects the null name with ERROR_SAVING after the
                    // expansion has been broadcast.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand it from Android resources
                    Resources res;

                    // Before expanding, check if we are cancelling, if so abort the expansion
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,placeholderPlaylist.id);
                        return;
                    } else if (placeholderPlaylist != null && (res = getResources()) != null) {

                        // The builder takes the placeholder's id and name. Description, link,
                        // author and image URL are copied next, so only the track list comes from
                        // resources.
                        expander = new Playlist.PlaylistBuilder(placeholderPlaylist.id, placeholderPlaylist.name);
                        if (expander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = placeholderPlaylist.description;
                            expander.link = placeholderPlaylist.link;
                            expander.author = placeholderPlaylist.author;
                            expander.imageUrl = placeholderPlaylist.imageUrl;
                            // The four arrays are handed to the builder together, presumably
                            // matched by index, one entry per track.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // After expanding, check if the expander was requested to cancel. A successful
                    // expansion must have the playlist AND not be cancelled.
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked before success, so a playlist built after cancel
                        // was requested is discarded and currentPlaylist keeps the placeholder.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told with the placeholder, before currentPlaylist is
                        // switched to the expanded playlist.
                        AudioService.onPlaylistExpanded(placeholderPlaylist);

                        if (newPlaylist != null) {

                            // Broadcast the expanded playlist
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // Saving changes status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }


            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current when the intent reaches the queue. A
                // null playlist or filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist file
     *
     * @param filename The name of the file to load
     * @param maxAge maximum age in milliseconds, or zero for no limit
     * @return The newly loaded playlist, or null if not created
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Each call replaces the shared loader, so cancel requests and onDestroy act on this load.
        // The method returns the playlist only when it is neither cancelled, failed nor stale.
        // Status records which case happened.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the
                // request, not from when reading ends.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Check for cancellation
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, which is over the limit, so the result is STALE and null. A
                    // timestamp later than now gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;
                    // If maxAge is not positive, we ignore checking and load the playlist regardless of age
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // If the loader was cancelled without throwing, result stays null and
                        // status remains LOADING; a failed one is ERROR_LOADING.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null or empty filename, or a null playlist, fails before any file work. Otherwise a fresh
     * loader wraps the playlist and writes it, and the outcome is both stored as status and
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader, so a later cancel from onStartCommand targets the
            // save, while onDestroy skips it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    /**
     * Status is kept in memory for broadcasts and in shared preferences so other components can
     * query it through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS",status);
    }

    /*
        StatusStore methods
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0,getActionPrefix().length()-1);

    private void storeStatus(String key, PlaylistStatus status) {
        // PREFS_NAME is the action prefix without its trailing period. commit writes
        // synchronously, so a getStatus call made right after setStatus already sees the new
        // value.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * This reads the last stored status, or UNKNOWN if none was ever written. Nothing resets it
     * when the service starts, so a stored value such as LOADING outlives the service. Values are
     * always written with name(), which valueOf can parse back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
                result = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Helper methods to make PlaylistManager easy to use
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status, not the in-memory field, so any component with a
        // context can use them.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The intent is explicit, targeting this service. Max age 0 disables the staleness check, so
     * the file loads regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Audio628747_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return serviceIntent;
    }

    /**
     * Broadcast messages
     */

    private void broadcastSaved(String filename) {
        // Sent only after loader.save returns without an IOException.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name tells receivers which failure or cancellation happened. Filename and
     * playlist id are added only when known, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /*
        Static accessor to action+namespace prefix
     */
    public static String getActionPrefix() {
        // Public, so receivers outside this class can build the same action and broadcast names.
        return "com.mivorio.dev794332.app1074802.Audio628747.PlaylistManager.";
    }

    /**
     * Extras use their own namespace, separate from the action and broadcast names.
     */
    private static String getParamPrefix() {
        return "com.mivorio.dev794332.app1074802.PlaylistManager.";
    }

}
