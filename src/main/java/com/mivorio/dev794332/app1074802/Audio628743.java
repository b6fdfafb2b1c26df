/*
 * Shows one screen's audio playlist, plays it through a bound AudioService and offers per-track
 * actions such as ringtone setting, sharing, track information and cache downloads. onCreate
 * builds the playlist in one of two ways. It either builds it straight from resource arrays, or
 * asks a playlist manager service to load or expand it, and the result returns through local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * broadcast receivers, and onStop saves, unbinds and unregisters them. When the service connects,
 * its playlist is reconciled with this one and any requested track is started; the player controls
 * are then kept current by refreshPlayerUi, a one-second position poll and AudioServiceReceiver.
 * Shuffle and repeat modes are stored in shared preferences and read back through getPlaylistMode
 * and getRepeatMode.
 */
package com.mivorio.dev794332.app1074802;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons and as the track-click and
 * context-menu listener that PlaylistAdapter calls back into for each row.
 */
public class Audio628743 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog id for the track information dialog, which onCreateDialog builds and onPrepareDialog
     * fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what starts the metadata
     * fetch for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. It differs from the ringtone codes 1 to 3
     * used for permission requests, so onActivityResult can tell the two apart.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Holds the playlist rows. Its adapter is a PlaylistAdapter created in refreshPlaylistView,
     * and many methods reach the adapter or the current playlist through it, several without a
     * null check on recyclerView itself.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to scroll back to the saved row in restoreListPosition and to read the first fully
     * visible row in saveListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on every refreshPlayerUi call and set to null in onStop; its maximum is the
     * service's getDuration value, so progress uses the same units as getCurrentPosition.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and playTrack so the next setTrackTitle looks it up again, and
     * refreshPlayerUi treats null as a reason to reread the now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation read once in onCreate; -1 means no display was available.
     */
    private int rotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and is saved in the instance state so a recreated screen builds the same menu.
     */
    private boolean refreshActionNeeded;
    /**
     * Null when the refresh item was removed or the menu has not been created yet;
     * startRefreshAnimation then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Marks a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the refresh item is found, and startRefreshAnimation clears it then.
     */
    private boolean startProgressWhenReady;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell a placeholder from a real
     * title.
     */
    private String statusText;
    /**
     * Cancelled and cleared in onStop so the background pass stops between its per-item steps.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ringtone request waiting on a permission or settings screen: 1 ringtone, 2 notification, 3
     * alarm, or -1 for none.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index belonging to pendingRequestCode, or -1 for none; onActivityResult only resumes
     * when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Label resource id handed to AppInfo.getLabel for the share fallback text; -1 until onCreate
     * fills it.
     */
    int appLabelId = -1;

    /**
     * Re-read from PodcastPreferences on every onStart, so a changed preference applies the next
     * time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, the time and title texts, and a mode indicator that is on;
     * set by applyToolbarColors.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; set by
     * applyToolbarColors.
     */
    private int inactiveColor = -536870913;
    /**
     * Background color from the last toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until disconnection or onStop, even if the service reference
     * came back null.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean configChanging;
    /**
     * Decided by Playlist.isExpandable from the track types and files arrays. When true the list
     * comes from the playlist manager service and is saved on stop; when false it is built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the list from track 0 once both the service and the playlist exist;
     * onCreate always resets it to false.
     */
    private boolean pendingPlaylistStart;

    // Feature Configuration
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled, these flags gate both adding each context-menu entry and
     * acting on it in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the options menu shows the share action in the toolbar or drops it entirely.
     */
    private boolean showShareOption = true;

    /**
     * Visibility to apply on the next blink tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; used to move
     * dialog changes out of the metadata callbacks.
     */
    private final Handler handler  = new Handler();
    /**
     * Blinks the current time while playback is paused. It is started when the service reports
     * Paused and stopped by stopBlink, which also leaves the time visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only found lazily by setCurrentTimeText, so ticks before that do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the ticks set the time invisible, visible, invisible and so
                // on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int autoPlayTrack = -1;

    /**
     * True while the info dialog should show; saved so a recreated screen keeps it, and it makes
     * onCreate load the list with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill it and by onSaveInstanceState
     * for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved on recreation and restored by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the sections of the info dialog and survive recreation through the bundle.
     * showTrackInfo sets artist, album and year to empty strings, so those sections are hidden
     * unless restored values say otherwise.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose information is being fetched. It is saved as a parcelable, and a restored
     * non-null value counts as a pending info request in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose status query returned no data, so the next info request
     * for it skips the query. Saved across recreation and declared volatile so a write from
     * another thread is seen.
     */
    volatile String lastBadHtml;

    /**
     * Set by cacheConnection. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Dropped together with the cache connection in onServiceDisconnected.
     */
    private AudioCacheCallback pendingDialogTask;

    /**
     * Set in onServiceConnected and only cleared in onDestroy, so it can outlive an unbind in
     * onStop; almost every use checks it for null first.
     */
    private  AudioService audioService;

    private static boolean enabled = true;

    /**
     * Static, so one checker instance is shared by every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Answers through the shared ParentChecker, passing this activity and a fixed key string.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Returns the class names listed in the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Uses the same string resource as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628743_activity_title);
    }

    /**
     * onCreate later looks up ids such as music_controls, recycler and contentAdLayout in the
     * layout set here, and uses recycler without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Receives the AudioService binding started in onStart or playTrack and reconciles the
     * service's playlist with this screen's before any pending track is played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service is read from its
            // serviceReference; the null checks that follow allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();

            // Marked bound even when the reference was null, so onStop still unbinds.
            serviceBound = true;

            // Update the UI if the service is already running the specified playlist
            refreshPlayerUi();

            // Restarts the blinking time when the screen attaches to a service that is already
            // paused on this playlist, because that pause happened before this connection existed.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The service may be playing something other than this playlist. Tell it to use ours.
            if (playlist != null && audioService != null) {
                // There are three cases. An empty service playlist is replaced by this one; the
                // same list is shared by adopting the service's object; a different list is left
                // alone here, and only an explicit play hands ours over.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else  if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means the list rows and the service share
                    // one current index and state.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);

                    // Switches the adapter to the adopted instance so the rows reflect the
                    // service's current track.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack takes priority over pendingPlaylistStart, and both are consumed
                // here. Unlike refreshPlaylistView, nothing here checks whether the service is
                // already playing. For example, autoPlayTrack 2 starts track 2 even if the service
                // was playing another list, because playTrack hands this playlist to the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistStart = false;
                } else if (pendingPlaylistStart) {
                    playTrack(0);
                    pendingPlaylistStart = false;
                }
            }

            // loadSavedPlaylistMode and loadSavedRepeatMode return a default when nothing is
            // stored, so these indicators follow the stored preferences rather than the service's
            // modes whenever preferences are available.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

    };


    /**
     * Receives the AudioCacheService binding. On connect it selects the shared cache file and then
     * passes the screen-specific cache file name to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628743_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A dialog task waiting on the cache service has nothing to run against once it
            // disconnects.
            pendingDialogTask = null;
        }

    };

    /**
     * Reconciles the cache records of this screen's tracks with the files on disk and with what
     * the audio service is doing, off the main thread. It returns a Boolean telling onPostExecute
     * whether to redraw the rows. The activity field must be assigned before execute, since
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio628743  activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The local copy only guards the null check; the loops below read activity.playlist
            // again.
            Playlist localPlaylist = activity.playlist;
            boolean isDataChanged = false;

            if (localPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every item.
                boolean cachingEnabled = CacheSettings.isCachingAllowed();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, playing and paused statuses are updated as well; without one,
                // only the cached flag and DOWNLOADED records are reconciled.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() stands in for the
                    // playing item, so isSameTrack always gets a non-null argument.
                    AudioItem nowPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The cancellation check runs between items, so onStop's cancel stops the pass
                    // at the next item boundary.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean isListItemNowPlaying = item.isSameTrack(nowPlayingItem);

                        // Only items that already have a cache record are reconciled; an item
                        // without one can still be updated by the now-playing block below.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // For example, a flagged item whose file was deleted loses its cached
                            // flag. An unflagged DOWNLOADED item with its file present becomes
                            // cached, and one without a file is reset to NONE.
                            if (cacheItem.cached) {
                                // Clear the flag when the cached file can no longer be used
                                if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    isDataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isDataChanged = true;
                            }

                            // Reads the state from the CacheItem object fetched above, before any
                            // of the updates just made.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Request queued downloads from the current playlist
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Only remote, non-live items are downloaded, so queued local
                                // files and live streams stay queued.
                                if (item.isRemote() && !item.trackType.isLive()) {
                                    activity.audioCacheService.downloadFile(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isListItemNowPlaying)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                isDataChanged = true;
                            }
                        }

                        // Overwrites the playing item's status on every pass: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (isCurrentPlaylist && isListItemNowPlaying) {
                            // This item is playing. Update its status.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // Neither playing nor paused: the record is left as it is and no
                                // change is reported for it.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            isDataChanged = true;
                        }
                    }
                } else {
                    // No service: the same cached-flag reconciliation as above, without the
                    // queued-download or playback-status steps.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An item whose file is still usable is skipped, and no change is
                            // reported for it.
                            if (cacheItem.cached) {
                                // Clear this flag if the file is gone
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(uri, false);
                            } else {
                                // Unflagged records in states other than DOWNLOADED are left
                                // alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a record was actually rewritten above.
                            isDataChanged = true;
                        }
                    }
                }
            }
            // The boolean is returned boxed. It is false when nothing changed or when the playlist
            // or cache service was missing.
            return isDataChanged;
        }

        /**
         * No cleanup on cancel; any cache records already rewritten stay as they are.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled run does not redraw, even if it changed records before stopping.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Polls the service position once a second while it is playing. Posting goes through seekBar,
     * so the loop ends at the next tick after onStop clears seekBar, and refreshPlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position. The same -1 is handed to setProgress,
                    // which clamps it to the bar's minimum, and the time text is reset.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules only while playing, so a pause or stop ends the loop after one
                    // more update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Wires the controls and the list, restores saved state, then either builds the playlist right
     * away or asks the playlist manager to load it, depending on whether its tracks need expanding
     * and whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628743_activity_title);

        // Replaces the stub with the music_controls layout. With NO_ID the inflated root keeps the
        // id from its own layout rather than taking one from the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The same lazy lookup used by updatePlayPauseButtons, so the button fields are only
        // filled once.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }


        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }


        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }


        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check, so the layout must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that changes to the list's items do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is looked up once and reused by both share fallbacks.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Set when the saved state held a track whose information was still being fetched; like
        // showingTrackInfo it forces a load with maximum age 0.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title shown before recreation; setTrackTitle also stores it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these keeps the refresh menu item and its pending animation consistent
            // across recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A non-negative value is played once both the
            // service and the playlist are available, in onServiceConnected or
            // refreshPlaylistView. A recreated screen does not read it again, so a track it
            // started is not restarted.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh screen never starts the list on its own; only the AutoPlayTrack extra or a later
        // request does.
        pendingPlaylistStart = false;
        // When the manager is idle, this screen decides how to get its list now. When it is busy,
        // the list arrives later through PlaylistManagerReceiver.
        if (!Audio628743_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628743_track_types, R.array.Audio628743_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A maximum age of 0 is used when track info was showing or being fetched;
                // otherwise AlarmManager.INTERVAL_DAY is used, which is 86,400,000 ms. The value
                // travels to the manager as MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || trackInfoRequested)? 0L : AlarmManager.INTERVAL_DAY;
                loadPlaylistFromFile(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays under
                // a fixed path and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio628743/playlist_5";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio628743_track_files,
                        R.array.Audio628743_track_titles, R.array.Audio628743_track_descriptions,
                        R.array.Audio628743_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the stored preferences, as getPlaylistMode and getRepeatMode
                // read those first.
                trackBuilder.playbackOrder = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the flags were already restored from the bundle, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628743_track_types, R.array.Audio628743_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
            // stops it.
            if (Audio628743_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    // A color of -1 means the toolbar theme's color is used.
    private void applyToolbarColors(int color) {
        // If color is -1 and no toolbar theme attribute resolves, activeColor keeps whatever value
        // it had before.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor falls back to activeColor when there is no toolbar theme; otherwise it is
        // the theme's secondary text color, computed with activeColor as its base.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start with the inactive tint. updateShuffleIndicator
        // and updateRepeatIndicator later apply the tint that matches each mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar as it is. The foreground goes to
     * applyToolbarColors, so a foreground of -1 falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Looks up the music_controls id again after the stub was inflated and casts the
            // result to LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty override means the base class's onUserLeaveHint is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Starts the service binding and registers the three local receivers, each only if not already
     * done, then updates the player controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while the first is still connecting. onStop
        // unbinds and clears both flags, whether the connection is up or still pending, so the
        // next onStart binds again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the result arrives in
            // serviceConnection.onServiceConnected.
            Intent serviceIntent = new Intent("com.mivorio.dev794332.app1074802.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field to null, so every registration is matched by one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1074802.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1074802.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1074802.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1074802.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1074802.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // audioService is not cleared in onStop, so on a restart this can show the earlier service
        // reference's state before the new connection arrives.
        refreshPlayerUi();
    }


    /**
     * For expandable lists only: a manager status of EXPANDED triggers a new expansion and SAVED
     * reloads the file with a one-day maximum age; other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus plStatus = Audio628743_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(AlarmManager.INTERVAL_DAY);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position on every pause so onCreate or refreshPlaylistView can scroll back to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }


    /**
     * Loads the content ad again into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView);
    }


    /**
     * Saves the expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio628743_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds while a connection is still pending, which is why both flags are checked.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these forces fresh lookups, and a null trackTitleView makes refreshPlayerUi
        // reread the now-playing text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    public void onDestroy() {
        // Cancels any metadata fetch before the activity is torn down, so its callback is less
        // likely to reach a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Flags that a configuration change is under way; the base class's retained object is passed
     * through unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate reads back. pendingItem is only written when present, so
     * its absence on restore means no fetch was pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the dialog's view, and only while the info dialog
        // is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards; the result comes back through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628743_PlaylistManager.class);

        // The builder gets no tracks here, only the path, load mode, modes and activity class
        // name; the manager receives the track arrays as resource ids in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio628743/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // Stored through the manager's static setter before the service is started.
        Audio628743_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628743_track_files);
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628743_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628743_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628743_track_types);
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628743_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Attaches the current playlist to the list, scrolls back to the saved row, and then honors a
     * pending autoplay request once the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio628743);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Playback only starts when the service is stopped, or paused on a different list. For
        // example, with autoPlayTrack 1 and the service already playing this list, the request is
        // dropped without restarting anything.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistStart) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both the playlist and the service exist, whether or not anything
            // was played.
            pendingPlaylistStart = false;
        }
    }


    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Analytics hooks; their results are not used
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Moves the playlist to index, hands the playlist to the service and starts it with a play
     * intent for that index. If the service was never connected, nothing is played.
     */
    private void playTrack(int index) {
        AudioItem item = null;

        if (playlist != null) {
            // The playlist's index is moved before the item check, so it stays moved even if the
            // item lookup below fails.
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter rather than the playlist; a missing adapter or item
        // ends the call here.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again so the next refresh rereads the
            // now-playing text.
            trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }


    /**
     * A named preferences file holds the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        final String PREFERENCES_FILE_NAME = "com.mivorio.dev794332.app1074802.AudioActivity";
        return getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Applies the mode to the service and to the playlist, updates the indicator, stores the mode
     * name and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Sets the order on the local playlist and on the service's playlist, shuffling where needed,
     * then updates the indicator and stores the order.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled only when it is not already in the same order as
                // the local list, so lists that match after the local shuffle stay aligned.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playbackOrder);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * The stored value comes first. Since loadSavedRepeatMode returns OFF when nothing is stored,
     * the playlist, service and OFF fallbacks only apply when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playbackOrder = loadSavedPlaylistMode();
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }


    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode modeValue = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            modeValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return modeValue;
    }


    private Playlist.PlaybackOrder loadSavedPlaylistMode() {
        Playlist.PlaybackOrder modeValue = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a
            // PlaybackOrder constant.
            modeValue = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return modeValue;
    }


    /**
     * Scrolls to the stored row index, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // The player state name and current index are stored alongside the row when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Keeps the share action in the toolbar when enabled and keeps the refresh item only for lists
     * that need it, starting a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation now finds the item and clears startProgressWhenReady.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int resId = 0;

        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaybackOrder shuffle = getPlaylistMode();
                // Any order other than SEQUENTIAL checks the on entry.
                resId = (shuffle == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            // The repeat entries act only when a playlist exists; otherwise the item goes to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            // The shuffle entries leave itemHandled false, so the item is also passed to super and
            // its return value is used.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            // Builds the share text. For example, if the service has a track with now-playing text
            // "Song A" from a remote item, the message is listening_to formatted with "Song A",
            // then a space and the item's URL.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String msg = audioService.getNowPlayingText();
                    if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, msg);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlayingItem.url;
                    }
                } else {
                    // Without a service track, the selected item's share text is used; an index of
                    // -1 means nothing is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to listening_to formatted with the app label.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                itemHandled = true;
                break;

            // Shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            // The position is saved before expanding so refreshPlaylistView can scroll back to it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
        }

        if (!itemHandled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrentPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrentPlaylistPlaying;
    }


    /**
     * Each entry's group id encodes the action and its item id the track index;
     * onContextItemSelected decodes both. Groups 1 to 3 set ringtone, notification and alarm
     * sounds, 4 shares and 6 shows track info.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
                return;
        }

        // Track title and information
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone options are only useful on a device with a phone radio.
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // The item id is the track index; -1 is treated as an item not added by this screen.
        int trackIndex = mi.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(mi);
        }

        Intent shareIntent = null;

        int groupId = mi.getGroupId();

        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // On Android M and later without write-settings access, the system settings
                    // screen comes first, and onActivityResult resumes the request afterwards.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Shares only the chosen track, with the app label as the fallback text when
                // buildShareText returns nothing.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String message = buildShareText(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingItem = item;
                        // onPrepareDialog for the progress dialog starts the fetch for
                        // pendingItem, and showTrackInfo then replaces the dialog with the info
                        // dialog.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Queues a download that plays once finished. The play action is wrapped in a
            // PendingIntent carrying the index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file. Each PendingIntent gets its own
            // IdGenerator request code.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Local files and live streams are not downloaded.
                    if (item != null && item.isRemote() && !item.trackType.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        Intent intent = new Intent("com.mivorio.dev794332.app1074802.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_MANAGER_PREFIX", Audio628743_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev794332.app1074802.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio628743_PlaylistManager.createLoadIntent(this, "Audio628743_playlist.json");
                        intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same request is sent to AudioCacheService as a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay, through the bound cache service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.url);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track.
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service holds this list and the chosen track is its current
            // one.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stops only under the same condition as the pause action above.
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds the track. The service seeks to 0 if the track is current, and the cache's
            // stored index for its file is reset to 0 when the cache service is bound; either
            // change redraws the rows.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                    if (changed) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null) {
                        changed = true;
                        audioCacheService.setItemIndex(playlist.fileNameAt(trackIndex), 0);
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(mi);
        }

        return true;
    }


    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        // pendingRequestCode and pendingTrackIndex carry the request across the rationale dialog,
        // the permission prompt and the system settings screen. Every end of that flow, granted or
        // not, resets both to -1.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Without storage permission, either the rationale dialog or the system prompt is shown,
        // and setRingtone runs later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission using pendingRequestCode as the
                // request code; any other button or a cancel clears the pending request.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628743.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // ringtoneType doubles as the permission request code, so onRequestPermissionsResult
            // maps codes 1, 2 and 3 back to ringtone, notification and alarm.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // With permission already granted, the sound is set at once and the pending request is
        // cleared.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to onCancel.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener onClick,
                                         final DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }


    /**
     * Maps the request codes 1 to 3 to ringtone types and uses the stored pendingTrackIndex. The
     * pending request is cleared for every code, including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case 1:
                // Only a first result of PERMISSION_GRANTED sets the sound; an empty result array
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Explains the need for write-settings access, then opens the system screen for this package;
     * the outcome arrives in onActivityResult under REQUEST_SYSTEM_SETTINGS.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app1074802"));
                                Audio628743.this.startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android M no runtime check exists, so this always returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }


    /**
     * Called when a fetch ends. The task and pending item are cleared at once, and the dialog work
     * is posted to handler, where the progress dialog is replaced by the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final Track metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Compared by reference with Track.empty(). For example, item "Radio One" with
                    // song "Tune" gives the title "Radio One", two line separators, then "Tune".
                    if (metadata != null && metadata != Track.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero streamStatus shows the online string; the listener counts
                        // and bitrate follow on separate lines.
                        int resId = (metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(resId);
                        trackInfoShoutcast = status + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }


    /**
     * Returns true when the URL is non-null and differs from lastBadHtml. For example, with
     * lastBadHtml "u1", "u1" gives false and "u2" gives true; null always gives false.
     */
    private boolean isNewHtml(String currentHtml) {
        boolean isNewHtml = false;
        if (currentHtml != null) {
            if (!currentHtml.equals(lastBadHtml)) {
                isNewHtml = true;
            }
        }
        return isNewHtml;
    }


    /**
     * Builds the two dialogs once per id, as the managed-dialog API caches them. Their contents
     * are filled in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so it is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running there is nothing to cancel, and the dialog simply
                        // closes through its normal cancel handling.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * For the info dialog, fills each section and shows it only when its text is non-empty. For
     * the progress dialog, starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly set text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams query their status page unless the URL is the last one that returned
            // nothing; other tracks read file metadata from the asset or from the URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        ShoutcastCallback callback = new ShoutcastCallback() {
                            @Override
                            public void onMetadata(String url, Track result) {
                                // Remember a stream whose status page gave no data so it isn't queried again
                                if (result == null || result == Track.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    // A stream known to return nothing is shown at once without metadata.
                    showTrackInfo(item, Track.empty());
                    return;
                }

                pendingItem = item;
                // The file callback ignores the AudioMetadata it receives and passes
                // Track.empty(), so only the item's title and description are shown.
                FileMetadataCallback callback = new FileMetadataCallback() {
                    @Override
                    public void onMetadata(String url, AudioMetadata result) {
                        showTrackInfo(item, Track.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    metadataTask = assetTask;
                    try {
                        String filename = item.url;
                        // A list still loading after recreation has this screen's path as its folder.
                        String playlistFolder = playlist != null ? playlist.folder : "Audio628743/playlist_5";
                        // For example, folder "Audio628743/playlist_5" and URL "track.mp3" give
                        // "Audio628743/playlist_5/track.mp3"; a null or empty folder uses the URL
                        // alone.
                        String path = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, Track.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, for example after recreation without a fetch, the progress
            // dialog is removed on a later main-thread pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }


    /**
     * Returning from the settings screen with access granted repeats the stored request, which may
     * still need the storage permission; without access the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A missing TelephonyManager counts as having a phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live track and, for
     * ringtones only, a phone radio. Then it hands the item, folder and type to
     * SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only the three RingtoneManager types used in this screen are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }


    /**
     * For example, title "Song" with artist "A", year "1999" and no album gives "Song (A, 1999)",
     * and a remote item adds a space and its URL. Without a title the URL alone is used, and the
     * result is always passed through the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        String currentTrack = "";

        if (item != null) {
            // Build the string with all metadata included
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    currentTrack = title + " (";
                    if (hasArtist) {
                        currentTrack += artist;
                        if (hasAlbum) {
                            currentTrack += ", " + album;
                            if (hasYear) {
                                currentTrack += ", " + year;
                            }
                        } else if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentTrack += album;
                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (hasYear) {
                        currentTrack += year;
                    }
                    currentTrack += ")";
                } else {
                    currentTrack = title;
                }
                // Append the address if the file is remote
                if (item.isRemote()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    currentTrack = item.url;
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }


    /**
     * Handles the transport and mode buttons; actions that need the service do nothing until it is
     * connected.
     */
    @Override
    public void onClick(View widget) {
        if (widget == null) {
            return;
        }

        int widgetId = widget.getId();
        if (widgetId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The playlist's current index is sent unchanged, so -1 is passed when nothing is
                // selected; with no playlist, 0 is sent.
                int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (widgetId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (widgetId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (widgetId == R.id.prev)
        {
            // When the service holds this list it moves the track; otherwise only the local index
            // moves and the rows are redrawn, without playing anything.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (widgetId == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AddReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (widgetId == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE; any other order counts as on
            // and switches to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (widgetId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Swaps the refresh item for a progress view, or records the request for onCreateOptionsMenu
     * if the item does not exist yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Always clears the deferred request, even when there was no menu item to reset.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }


    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service when it
     * holds this list; otherwise resets them to the idle state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // We are attached to a service playing this playlist
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reread when the view was dropped, when no title was recorded,
                    // or when the no_track placeholder is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 is shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the one-second position poll while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh. A user drag seeks only when the service
                // still holds this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Detached state: the seek bar is disabled and reset, the texts show 0:00 and
                // no_track, blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Asks the playlist manager to load the saved list file; the outcome is handled by the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches of PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.action.LOAD", null,
                this, Audio628743_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628743_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.action.SAVE", null,
                this, Audio628743_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628743_playlist.json");
        Audio628743_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when playback is on and the service holds this list; otherwise play
        // shows. Exactly one of the two buttons found is visible.
        boolean serviceActive = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * SHUFFLE only changes the tint; SEQUENTIAL and any other value also restore the plain shuffle
     * icon.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playbackOrder) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This first filter is replaced by the SRC_IN filter on the next line, so
                    // ALL_TRACKS ends up with the active tint.
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Empty or null messages are ignored; otherwise the shared Toast is created once and given the
     * new text.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }


    /**
     * Looks up the view once and then reuses it; nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String playingTitle) {
        statusText = playingTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(playingTitle);
        }
    }


    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
     * leaves the time visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * False when the cache service is not bound or the name is empty; otherwise the name is
     * resolved through getItemPath and the file is checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }


    // Moves the current position of the given playlist to the track the service is playing
    // and hands the playlist to the service.
    private void syncServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service already holds the very same playlist object, no index sync is
                // needed. A service list that is not even the same playlist ends the call without
                // handing anything over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(current)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at a different item than the one
                    // it plays, the playing item is looked up in current, first as an item and
                    // then by URL. For example, with the service at index 3 but playing the item
                    // at index 5 of current, current moves to 5.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentPlaying = audioService.getCurrentItem();
                        if (currentPlaying != null) {
                            trackIndex = current.indexOf(currentPlaying);
                            if (trackIndex == -1) {
                                trackIndex = current.indexOfUrl(currentPlaying.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves current's position unchanged.
                    if (current.isValidIndex(trackIndex)) {
                        current.setCurrentIndex(trackIndex);
                    }
                }
                current.state = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives current.
            audioService.setPlaylist(current);
            audioService.startPosition = 0;
        }
    }


    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
     * keep the screen's modes, sync it with the service and redraw; NOT_LOADED starts an
     * expansion; ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Playlist.RepeatMode oldRepeatMode;
            Playlist.PlaybackOrder oldPlaybackOrder;
            boolean serviceUsesPlaylist = true;
            Playlist current;
            if ("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided against the old playlist before it is replaced. Without a service, or
                // with a service holding a different list, the new list is not handed over below.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                // The modes are read before playlist changes so the new list keeps the current
                // shuffle and repeat settings.
                oldRepeatMode = getRepeatMode();
                oldPlaybackOrder = getPlaylistMode();
                current = Audio628743_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldPlaybackOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again through the manager right after it is shown.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Only the LOADED branch refreshes the player controls and restarts the pause
                    // blink here.
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();  // Load the playlist automatically if there isn't one
            } else if ("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
                oldRepeatMode = getRepeatMode();
                oldPlaybackOrder = getPlaylistMode();
                current = Audio628743_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldPlaybackOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev794332.app1074802.Audio628743.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app1074802.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Updates the player controls from the audio service's broadcasts. Every broadcast is ignored
     * while the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                // The broadcast is not about the current playlist.
                return;
            }

            if ("com.mivorio.dev794332.app1074802.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);

                // stateName must be present and name a PlayerState constant, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the position before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped clears a real title to an empty string but leaves the no_track
                    // placeholder in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app1074802.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are only applied while a seek bar is known, and the position
                // extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app1074802.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev794332.app1074802.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // real incoming title is blanked unless the placeholder is currently shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    // Prevent the title from being empty
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev794332.app1074802.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app1074802.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String trackTitle = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
