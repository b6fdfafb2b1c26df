/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader, treats it as stale if it is older than the allowed age, and otherwise
 * stores the result in the static current playlist. An expand builds a new playlist from that
 * current playlist plus four resource string arrays, replaces the current playlist with it and can
 * save it; a save writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so other components can query it through the
 * static helpers. Cancel intents are caught in onStartCommand on the main thread, so they take
 * effect while earlier work is still running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio628739_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name is this prefix plus a suffix. The extra keys use a different
     * literal prefix ending in "PlaylistManager.extra.", so receivers cannot derive them from this
     * value.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.";

    /**
     * Actions.
     */
    // Load a playlist
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Expand a playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Save
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Cancel loading / expanding
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast events.
     */
    private static final String EVENT_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent after a successful expand, carrying the new playlist id.
     */
    private static final String EVENT_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent when a load returns no playlist and was not cancelled, carrying the status name and the
     * filename.
     */
    private static final String EVENT_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent for cancellations, bad filenames, expand failures and save failures. It carries the
     * status name and, when known, the filename or the playlist id.
     */
    private static final String EVENT_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Sent only after a save completes without an IOException.
     */
    private static final String EVENT_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * These shared constants need to be publicized for clients building
     * the BroadcastReceiver IntentFilter. They can use this method
     * to get the String prefix used by all constants in this class.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Keys used to save and retrieve status in the service's {@link SharedPreferences}.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * This preferences file holds only the KEY_STATUS entry, and getStatus reads it from any
     * ContextWrapper, including when the service is not running.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager";

    /**
     * Held statically so a loaded playlist outlives the service instance, which stops once its
     * queue is empty. Later expand and save intents read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The load path sets the playlist through this method, while the expand path assigns the field
     * directly.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Broadcaster
    private LocalBroadcastManager broadcaster;

    // Status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Whether cancelled.
    private volatile boolean cancelled;

    // Loader.
    private volatile Playlist.PlaylistLoader loader;

    // Expander.
    private volatile Playlist.PlaylistBuilder expander;

    public Audio628739_PlaylistManager()
    {
        // The name passed to super becomes the name of the worker thread.
        super("Audio628739_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        // The broadcaster must be set here, before any intent is handled, because every branch of
        // onHandleIntent ends in a broadcast.
        super.onCreate();

        // Create broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel loading unless a save is in progress
        if (status != PlaylistStatus.SAVING)
        {
            // A load or write is cancelled by setting the loader's state field rather than by
            // calling a method. The SAVING check above lets a save in progress finish.
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }

        // Cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Receive the ACTION_CANCEL and set the cancelled flag
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each start request arrives. A cancel therefore reaches
        // the loader or expander while an earlier intent is still being handled on the worker
        // thread.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Nothing resets this flag on this instance. After a cancel, expand intents
                // handled by the same instance return early and loads report CANCELLED_LOADING.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the read so that isLoadingOrExpanding returns true
                // while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                // Extract parameters from intent; the maximum age defaults to one day
                String filename = intent.getStringExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME");
                // Intents built by createLoadIntent pass 0, which turns off the age check in
                // loadPlaylist. Intents without the extra allow one day, which is 86,400,000 ms.
                final long max_age_millisecs = intent.getLongExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename))
                {
                    // Load the playlist
                    Playlist loaded_playlist = null;

                    // Returns null unless the file loaded and was fresh; status then holds the
                    // reason.
                    loaded_playlist = loadPlaylist(filename, max_age_millisecs);

                    // Check for cancellation
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        // Cancellation is checked before the result. A playlist loaded just before
                        // a cancel is therefore dropped and not made current, even though
                        // loadPlaylist already set FRESH and notified AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loaded_playlist != null)
                    {
                        // Playlist successfully loaded

                        if (loaded_playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(EVENT_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is stored before the broadcast is sent, so a
                            // receiver can read it through getCurrentPlaylist.
                            setCurrentPlaylist(loaded_playlist);

                            broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID", loaded_playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Playlist could not be loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Status is STALE, NOT_FOUND or ERROR_LOADING here, also when the loader
                        // reported failure without throwing.
                        broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Filename is invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null filename, broadcastError leaves out the FILENAME extra.
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Copies the static into a local so the whole expand works on one playlist even if
                // the static changes.
                Playlist template_playlist = currentPlaylist;

                if (template_playlist != null)
                {
                    String current_playlist_id = template_playlist.id;

                    // Retrieve parameters from intent
                    int paths_resource_id = intent.getIntExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource id extra gives 0, which is not a valid resource id, so
                    // the getStringArray calls below would throw Resources.NotFoundException.
                    int titles_resource_id = intent.getIntExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_resource_id = intent.getIntExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_resource_id = intent.getIntExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME");
                    // Saving needs a filename. Only an empty filename turns it off here: a null
                    // filename makes !"".equals(null) true, and savePlaylist then rejects null and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Resources res = Audio628739_PlaylistManager.this.getResources();

                    Playlist expanded_playlist = null;

                    // Check for cancelled
                    if (cancelled)
                    {
                        // Returns before a builder is created, so the check after the expansion
                        // never runs for this intent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template_playlist.id);
                        return;
                    }
                    else if (res != null)
                    {
                        // Create a builder
                        expander = new Playlist.PlaylistBuilder(template_playlist.id,
                                template_playlist.name);

                        if (expander != null)
                        {
                            // Retrieve the actual arrays
                            String[] paths = res.getStringArray(paths_resource_id);
                            String[] titles = res.getStringArray(titles_resource_id);
                            String[] descriptions = res.getStringArray(descriptions_resource_id);
                            String[] track_types = res.getStringArray(track_types_resource_id);

                            // Copy settings from the template playlist
                            expander.imageUrl = template_playlist.imageUrl;
                            // These fields are copied onto the builder before build runs, so the
                            // expanded playlist keeps the template's image, author, description
                            // and link.
                            expander.author = template_playlist.author;
                            expander.description = template_playlist.description;
                            expander.link = template_playlist.link;

                            // Perform the actual expansion
                            expanded_playlist = expander.addTracks(paths,
                                    titles,
                                    descriptions,
                                    track_types).build();
                        }
                    }

                    // Cancelled during expansion?
                    if (expander != null && expander.isCancelled())
                    {
                        // This check comes before the null check. A build that returned a playlist
                        // after a cancel is still reported as cancelled and does not replace the
                        // current playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current_playlist_id);
                    }
                    else if (expanded_playlist != null)
                    {
                        // EXPANDED is set before any save, and savePlaylist then moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the template playlist, not the expanded one.
                        if (template_playlist != null)
                            AudioService.onPlaylistExpanded(template_playlist);

                        // Emit PLAYLIST_EXPANDED
                        if (expanded_playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(EVENT_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the current playlist before the broadcast, so a later SAVE
                            // intent writes the expanded playlist.
                            currentPlaylist = expanded_playlist;

                            broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Persist?
                        if (saveAfterExpanding)
                            savePlaylist(expanded_playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, current_playlist_id);
                    }
                }
                else
                {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever is current when this intent is handled. A null current playlist
                // ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                // Set state
                setStatus(PlaylistStatus.SAVING);

                // Retrieve params
                String filename = intent.getStringExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME");

                // Just save
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist playlist = null;

        // Create loader
        loader = new Playlist.PlaylistLoader();

        // Load
        if (loader != null)
        {
            // The time is taken before the read, so time spent loading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();

            try
            {
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Cancelled, or failed with ERROR_LOADING
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Stale?
                    long interval_millisecs = now - loader.timestamp;

                    // For example, with the one-day default and a timestamp 25 hours old, the
                    // interval is 90,000,000 ms, which is more than 86,400,000, so the file is
                    // STALE. A timestamp in the future gives a negative interval and is also
                    // stale. A max age of zero or less accepts any age.
                    if (max_age_millisecs > 0L &&
                            (interval_millisecs < 0L || interval_millisecs > max_age_millisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Create
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass. In the other order the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Each call ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with
     * ERROR_SAVING on any other path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set state
            setStatus(PlaylistStatus.SAVING);

            // Create a loader just in order to save the playlist
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                // Persist playlist to internal storage
                try
                {
                    // Writes the playlist to the given filename; an IOException falls through to
                    // the error report below.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    // Returning here skips the error report that every other path reaches.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    ////////////////// Methods which use local fields ////////////////////

    private void setStatus(PlaylistStatus status)
    {
        // The in-memory copy feeds broadcasts. The persisted copy lets other components query
        // status through getStatus.
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status_value)
    {
        // Persist to shared preferences
        SharedPreferences prefs = getSharedPreferences(Audio628739_PlaylistManager.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The enum's name is stored so that getStatus can turn it back into a constant
                // with valueOf.
                editor.putString(key, status_value.name());
                // commit writes synchronously, so getStatus sees the value as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Because the value lives in
     * preferences, it reports the last recorded status whether or not the service is running.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // Try to read status from shared prefs
        SharedPreferences prefs = ctx.getSharedPreferences(Audio628739_PlaylistManager.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return ret;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        // Reads the persisted status, not the in-memory field of a running instance.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);

        // Clients can use this to check whether a load or an expand is in progress before starting
        // another.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);

        // Clients can use this to check whether the current playlist is being written or replaced.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with the given filename. The max age
     * of 0 makes the load accept the file whatever its age.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent load = new Intent(Audio628739_PlaylistManager.ACTION_LOAD,
                null,
                ctx,
                Audio628739_PlaylistManager.class);

        load.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return load;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(EVENT_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename);

        // Sent locally, so only receivers registered with this app's LocalBroadcastManager get it.
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String current_playlist_id)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(EVENT_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller sets the status first and the broadcast reports
        // that value.
        broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename);

        if (current_playlist_id != null)
            broadcast.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID", current_playlist_id);

        broadcaster.sendBroadcast(broadcast);
    }

}
