/*
 * Lists a fixed set of audio tracks and drives their playback through a bound AudioService.
 * onStart binds the service and registers local broadcast receivers for player, ringtone and
 * playlist-manager events; onStop saves, unbinds and unregisters them. The shared playlist field
 * is either built in place from resource arrays or delivered by Audio628742_PlaylistManager after
 * a LOAD or EXPAND request, then kept in step with the service's own list. Context-menu actions
 * set a track as ringtone, notification or alarm once write-settings and storage permissions hold,
 * share it, manage cached downloads, or open a track-info dialog filled by background metadata
 * tasks.
 */
package com.mivorio.dev794332.app1074802;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.mivorio.dev794332.app1074802.AudioService.PlayerState;
import com.mivorio.dev794332.app1074802.CacheItem.CacheState;
import com.mivorio.dev794332.app1074802.Playlist.AddReason;
import com.mivorio.dev794332.app1074802.Playlist.PlaybackOrder;
import com.mivorio.dev794332.app1074802.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons, for row taps from PlaylistAdapter and for
 * building each row's context menu; those callbacks lead into playTrack, the service actions or
 * onContextItemSelected.
 */
public class Audio628742 extends MivorioActivity
  						implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
  // Context menu groups; the first three are also used as permission request codes
  private static final int SET_RINGTONE_REQUEST_CODE = 1;
  private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
  private static final int SET_ALARM_REQUEST_CODE = 3;
  /**
   * Used only as a context-menu group; it never reaches a permission request, so
   * onRequestPermissionsResult has no case for it.
   */
  private static final int SHARE_TRACK_GROUP = 4;
  /**
   * Group of the track-info entry; choosing it stores the track in pendingTrack and opens dialog
   * 3, whose preparation starts the metadata fetch.
   */
  private static final int TRACK_INFO_GROUP = 6;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and resumes the
   * action held in pendingRequestCode and pendingTrackIndex.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  
  private int toolbarColor;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private android.view.MenuItem refreshMenuItem;
  /**
   * True when spinRefresh ran before the refresh menu item existed; onCreateOptionsMenu starts the
   * spinner then. It is carried across recreation in the saved state.
   */
  private boolean startProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the track list
   * can be expanded.
   */
  private boolean needRefreshAction;
  /**
   * Gates for the context-menu entries; they start true and nothing in this class changes them, so
   * every entry is offered, the ringtone one only on phone-capable devices.
   */
  private boolean ringtoneAllowed = true; 
  private boolean notificationAllowed = true; 
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * Keeps the share action in the options menu; when false the item is removed instead.
   */
  private boolean shareOptionShown = true;
  /**
   * Result of Playlist.isExpandable on the track type and file arrays; true makes the screen load
   * its list through the playlist manager service rather than build it in place.
   */
  private boolean playlistExpandable;
  
  /**
   * True while the track-info dialog (id 2) is up; its OK button and cancel clear it. It is saved,
   * and a recreated screen that was showing it requests its playlist with a zero max age.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, captured on save and re-applied when the dialog is
   * prepared; showTrackInfo resets it to 0 for each new result.
   */
  int trackInfoScrollY;
  /**
   * Track whose info is being fetched. Preparing dialog 3 reads it; showTrackInfo, the cancel path
   * and onDestroy clear it. A saved non-null value marks a fetch that was in progress.
   */
  AudioItem pendingTrack;
  /**
   * Running metadata task, kept so cancelling dialog 3 or destroying the screen can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last live stream whose status query came back empty; isNewHtml compares against it
   * so that stream is not queried again. volatile makes a write from the metadata callback visible
   * to other threads.
   */
  volatile String lastBadHtml;
  /**
   * Texts shown in dialog 2, filled by setTrackInfo and saved across recreation; an empty or null
   * value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * When true, refreshAdapter and the service connection start track 0 once; onCreate sets it to
   * false.
   */
  private boolean autoPlayPending;
  
  private boolean retainedInstance;
  private boolean blinkState = false;
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Action and track waiting on a permission; -1 means none. Both are set before any dialog or
   * request is shown and cleared once the action runs or is refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Created with the activity on the main thread, so work posted from metadata callbacks touches
   * the dialogs there.
   */
  private final Handler handler = new Handler();
  
  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by every instance of this screen.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * One Toast reused by showToast, so a new message replaces the text on screen rather than
   * queueing another toast.
   */
  private Toast toast = null;
  /**
   * Resolved once in onCreate; -1 means not yet looked up.
   */
  int appLabelId = -1;

  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * ARGB tints for the control icons. applyToolbarColors replaces them from the theme or the
   * toolbar swatch: selectedTint for active icons and texts, normalTint for the shuffle and repeat
   * indicators in their off state.
   */
  private int selectedTint = 0xdfffffff;
  private int normalTint = 0xdfffffff;

  @Override
  protected String getActivityTitleForAnalytics(){
    return getString(R.string.Audio628742_activity_title);
  }
  
  @Override
  protected boolean isDetailActivity(){
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled(){
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics(){
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor(){
    return false;
  }

  @Override
  protected void onUserLeaveHint(){
  }
  
  /**
   * Yields "audio_event", the lower-cased prefix followed by the suffix.
   */
  private static String getEventName(){
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected boolean isParentReachable(){
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray(){
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected void setContentView(){
    setContentView(R.layout.audio_main);
  }

  /**
   * Views and the recycler are set up before any playlist arrives, because refreshAdapter needs
   * recyclerView. The service is not bound yet (that happens in onStart), so any auto-play waits
   * for onServiceConnected.
   */
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio628742_activity_title);
    
    // Inflate music controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // findViewById returns null for a stub that has already been inflated, so this block runs once
    // per view hierarchy. With NO_ID the inflated root keeps the id from its own layout rather
    // than taking the stub's.
    if (stub != null){
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null){
        stub.setVisibility(View.GONE);
      }
    }

    // The fields may already be set; each button is optional in the layout, so every listener is
    // attached behind a null check.
    if (playButton == null){
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null){
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null){
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null){
      pauseButton.setOnClickListener(this);
    }
          
    ImageButton btn = (ImageButton)findViewById(R.id.prev);
    if (btn != null){
      btn.setOnClickListener(this);
    }
    btn = (ImageButton)findViewById(R.id.next);
    if (btn != null){
      btn.setOnClickListener(this);
    }
    btn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (btn != null){
      btn.setOnClickListener(this);
    }
    btn = (ImageButton)findViewById(R.id.indicator_repeat);
    if (btn != null){
      btn.setOnClickListener(this);
    }
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Row changes do not alter the recycler's own size, so adapter updates do not force the
    // recycler itself to be measured again.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelId == -1){
      appLabelId = AppInfo.getLabelId(this);
    }

    // True when the dialog was up or a fetch was in progress at save time; it picks the max age of
    // the playlist load below.
    boolean trackInfoRequested;
    if (savedInstanceState != null){
      trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoRequested;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      // An absent key gives null, so pendingTrack stays null when no fetch was saved.
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null){
        trackInfoRequested = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restores the last title text at once, so the bar is not blank before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null){
        setTrackTitle(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else{
      trackInfoRequested = false;
    }

    // An AutoPlayTrack extra of -1 or absent means no track is started automatically. A recreated
    // screen does not read it again, so a track it started is not restarted.
    Intent intent = getIntent();

    if (intent != null && savedInstanceState == null){
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of track 0 is off at creation; from here only autoPlayTrack can start a track
    // automatically.
    autoPlayPending = false;
    
    // Load the playlist
    if (!Audio628742_PlaylistManager.isLoadingOrExpanding(this)){
      // This branch is skipped while the manager is already loading or expanding, so a recreated
      // screen does not start a second request for the same file.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio628742_track_types, R.array.Audio628742_track_files);

      if (playlistExpandable){
        // Expandable lists always get the refresh action.
        needRefreshAction = true;
        
        // Files up to a day old are accepted unless track info is being shown or requested
        long maxAgeMillis = !showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L;
        
        // With neither the dialog shown nor a fetch pending the extra is 86,400,000 ms (one day);
        // otherwise 0 is sent. PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED
        // leads to expandPlaylist.
        requestPlaylistLoad(maxAgeMillis);
      }
      else{
        // Non-expandable lists are built synchronously from the four resource arrays, under the
        // same asset path that expandPlaylist uses, with the repeat and shuffle modes read from
        // preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio628742/playlist_4";
        Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio628742_track_files,
                R.array.Audio628742_track_titles, R.array.Audio628742_track_descriptions,
                R.array.Audio628742_track_types);
        loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        loadedBuilder.playbackOrder = getShuffleMode();
        loadedBuilder.repeatMode = getRepeatMode();
        loadedBuilder.activityClassName = this.getClass().getName();
        playlist = loadedBuilder.build();
        // audioService is still null this early in a new instance, so this only attaches the
        // adapter and restores the scroll; auto-play happens later in onServiceConnected.
        refreshAdapter();
      }
    }
    else{
      // With saved state the flags came from the bundle; otherwise they are recomputed here while
      // the manager keeps working.
      if (savedInstanceState == null){
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio628742_track_types, R.array.Audio628742_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion in progress shows the spinner; a plain load does not.
      if (Audio628742_PlaylistManager.isExpanding(this)){
        spinRefresh();
      }
    }
    
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Setup the ads
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
    
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null){
      rotation = display.getRotation();
    }

    // -1 means derive the tints from the toolbar theme rather than from a palette swatch.
    applyToolbarColors(-1);
    
  }

  @Override
  protected void onToolbarSwatchReady(int color, int selectedTint){
    // A color of -1 means the swatch gave no color, so the music controls keep their background;
    // the tints are applied either way.
    if (color != -1){
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null){
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(selectedTint);
  }

  private void applyToolbarColors(int selectedTint){
    // -1 selects the theme path, so a real tint of -1 (opaque white, 0xFFFFFFFF) is treated the
    // same way. If the theme attribute resolves to 0, the previous selectedTint is kept.
    if (selectedTint == -1){
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0){
        this.selectedTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else{
      this.selectedTint = selectedTint;
    }
    // normalTint starts equal to selectedTint and is replaced by the theme's secondary text color
    // when the theme resolves, derived with selectedTint as input.
    normalTint = this.selectedTint;
    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0){
      normalTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.selectedTint);
    }

    // Play, pause, navigation and time texts take the selected tint; the shuffle and repeat
    // indicators start with the normal tint until updateShuffleIndicator and updateRepeatIndicator
    // mark their active modes.
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null){
      view.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null){
      view.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null){
      text.setTextColor(this.selectedTint);
    }
    text = (TextView)findViewById(R.id.time_current);
    if (text != null){
      text.setTextColor(this.selectedTint);
    }
    view = (ImageView)findViewById(R.id.prev);
    if (view != null){
      view.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null){
      view.setColorFilter(this.selectedTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null){
      view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null){
      view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)findViewById(R.id.time_total);
    if (text != null){
      text.setTextColor(this.selectedTint);
    }

  }
  
  /**
   * Binds the service, registers the three receivers, then refreshes the control bar. Each step is
   * guarded so a start after a stop redoes only what onStop undid.
   */
  @Override
  public void onStart(){
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // bindRequested is set before the connection arrives, so neither a second onStart nor
    // playTrack binds again meanwhile; onStop clears both flags.
    if (!serviceBound && !bindRequested){
      bindRequested = true;
      
      // Bind to the audio service
      Intent serviceIntent = new Intent("com.mivorio.dev794332.app1074802.audio.action.START", null, this, AudioService.class);
      // Player type 0 is sent with the start and play requests from this screen.
      serviceIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register receiver to be notified when the player state or playing track changes
    if (audioServiceReceiver == null){
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev794332.app1074802.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev794332.app1074802.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev794332.app1074802.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev794332.app1074802.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null){
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    // Register receiver to be notified when the set-ringtone service
    // reports back on it's activities.
    if (ringtoneReceiver == null){
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev794332.app1074802.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null){
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    
    // Register receiver to be notified when the play-list manager
    // reports back on it's activities.
    if (playlistManagerReceiver == null){
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null){
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // audioService keeps its reference across stop and start (only onDestroy clears it), so a
    // restarted screen can show the live state before rebinding completes; a fresh screen resets
    // the controls to the no-track state.
    updateNowPlaying();  
  }
  
  /**
   * Mirrors player events onto the control bar. Every broadcast is dropped unless the service
   * holds this screen's list, so events for another list leave these controls untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isCurrentPlaylistPlaying()){
        return;
      }
      
      if ("com.mivorio.dev794332.app1074802.broadcast.STATE_CHANGED".equals(action)) {
        // Get the new player state and player type
        String stateName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.STATE");
        intent.getIntExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws on a missing or unknown name, so the sender must use one of the
        // PlayerState names.
        PlayerState state = PlayerState.valueOf(stateName);
         
        switch(state){
          // Preparing shows the new title, switches to the pause button and zeroes the progress
          // before playback begins.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);        // enable the pause button
            stopBlink();
            
            if (seekBar != null){
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // seekBar is cleared in onStop, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);  // enable the play button
            stopBlink();

            // Blanks the title unless it already reads the no-track text, which is then left in
            // place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing rebuilds the whole bar through updateNowPlaying, which also starts the
            // one-second progress updates.
            refreshOnPlay();
            updateNowPlaying();
            updatePlayPauseButtons(true);        // enable the pause button
            stopBlink();
            break;
          case Paused:
            // Paused shows the play button and blinks the current time until stopBlink runs.
            updatePlayPauseButtons(false);       // enable the play button
            if (blinkController != null){
              blinkController.start();
            }
            break;
          default:
            break;
        }
        
        // Redraws every row so the playing or paused mark follows the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null){
          adapter.notifyDataSetChanged();
        }
      } 
      else if ("com.mivorio.dev794332.app1074802.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in milliseconds, the unit of the bar's max (set from getDuration) and of
        // formatTime; without a seek bar the position is not shown.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev794332.app1074802.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
        else{
          refreshProgress();
        }
      }
      else if ("com.mivorio.dev794332.app1074802.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        refreshNowPlaying();
        String msg = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track string. When the service is stopped and other text is on
        // screen, the title is blanked instead, matching the Stopped case above.
        if (msg == null || msg.length() == 0){
          msg = getString(R.string.no_track);
        }
        else if (audioService != null && 
                 audioService.getState() == PlayerState.Stopped && 
                 statusText != null && 
                 !statusText.equals(getString(R.string.no_track))){
          msg = "";
        }
        setTrackTitle(msg);
      }
      else if ("com.mivorio.dev794332.app1074802.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev794332.app1074802.broadcast.ERROR".equals(action)) {
        // The error message replaces the title; a missing message leaves the title as it was.
        String msg = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.ERROR_MESSAGE");
        if (msg != null){
          setTrackTitle(msg);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev794332.app1074802.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  
  }
  
  /**
   * Reacts to the playlist manager: a loaded or expanded list replaces this screen's playlist, a
   * failed load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Tell the service about the new play-list if it is playing this one
        boolean updateService = true;
        // && binds before ||, so the service is updated when it exists and either holds no list or
        // holds the same list; a service with a null list still counts as updatable.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)){
          updateService = false;
        }

        // Modes are read before the field is replaced, so the stored preferences, not whatever the
        // loaded list carries, apply to the new list.
        RepeatMode repeatMode = getRepeatMode();
        PlaybackOrder playbackOrder = getShuffleMode();
        
        // The manager keeps its result in a static slot; an empty slot leaves the current list in
        // place.
        Playlist loaded = Audio628742_PlaylistManager.getCurrentPlaylist();       
        
        if (loaded != null){
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          
          // Carries the service's current track and player state into the loaded list and hands it
          // to the service.
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded list is written back at once through the manager's SAVE action.
          requestPlaylistSave();
          
          // Repeats the hand-over for a service that was already on this list, resetting its start
          // position.
          if (updateService){
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshOnPlay();
          updateNowPlaying();
          refreshProgress();

          // A paused track resumes blinking after the list swap.
          if (audioService != null && isCurrentPlaylistPlaying()){
            if (audioService.getState() == PlayerState.Paused){
              if (blinkController != null){
                blinkController.start();
              }
            }
          }
          refreshCacheState();
        }
      }
      else if ("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Tell the service about the new play-list if it is playing this one
        boolean updateService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)){
          updateService = false;
        }

        RepeatMode repeatMode = getRepeatMode();
        PlaybackOrder playbackOrder = getShuffleMode();
        
        Playlist loaded = Audio628742_PlaylistManager.getCurrentPlaylist();        
        
        // Same steps as a load, minus the immediate save (the expansion request itself asks for
        // one) and the control-bar refresh.
        if (loaded != null){
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;

          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          if (updateService){
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshCacheState();
        }
        
        // The spinner stops even when the manager's slot was empty.
        stopRefreshSpin();
      }
      else if ("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error acts here, stopping the spinner that expandPlaylist started;
        // load and save errors are ignored. valueOf throws on an unknown status name.
        String statusName = intent.getStringExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS");
        if (statusName != null){
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status){
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            default:
              break;
          } // End switch (status){
        }
      }
    }
  }

  /**
   * Any broadcast it receives triggers refreshCacheState; the intent itself is not read.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshCacheState();
    }
  }

  // Keeps the current track and state of the service's play-list in the given one
  private void syncServicePlaylist(Playlist loaded){
    // Nothing happens without a bound service and a list to give it.
    if (audioService != null && loaded != null){
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null){
        Playlist.isDebugEnabled();
        // Index mapping is skipped when the service already holds a list identical to
        // this.playlist, which both callers set to loaded just before the call.
        if (!servicePlaylist.isIdentical(playlist)){
          // A different list in the service is left alone: the method returns without handing this
          // one over.
          if (!servicePlaylist.isSamePlaylist(loaded)){
            return;
          }
          // Finds the service's current track in loaded. Example: the service list reports index 4
          // but its item there differs from getCurrentItem, so the item is searched in loaded by
          // identity, then by URL; when neither finds it the index stays -1.
          int serviceTrackIndex = servicePlaylist.getCurrentIndex();
          if (serviceTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())){
            AudioItem serviceTrack = audioService.getCurrentItem();
            if (serviceTrack != null){
              serviceTrackIndex = loaded.indexOf(serviceTrack);
              if (serviceTrackIndex == -1){
                serviceTrackIndex = loaded.indexOfUrl(serviceTrack.url);
              }
            }
            else{
              serviceTrackIndex = -1;
            }
          }
          // An invalid index, including -1, leaves loaded's own current index unchanged.
          if (loaded.isValidIndex(serviceTrackIndex)){
            loaded.setCurrentIndex(serviceTrackIndex);
          }
        }
        // loaded takes over the service's player state, which savePlaybackState later stores.
        loaded.state = audioService.getState();
      }
      // Every hand-over of a list to the service in this class resets its start position. The same
      // pairing appears at each setPlaylist call.
      audioService.setPlaylist(loaded);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * Only expandable lists reload here: an EXPANDED status runs the expansion again and a SAVED one
   * loads the file with a one-day max age; other statuses do nothing.
   */
  @Override
  protected void onRestart(){
    super.onRestart();
    
    if (playlistExpandable){
      AdHelper.refresh();
      
      PlaylistStatus status = Audio628742_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED){
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED){
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);          
      }
    }
    
  } 

  /**
   * Background pass that reconciles the cache service's records for each playlist URL with the
   * files on disk and with what the audio service is playing. owner must be assigned before
   * execute, since every field is read through it.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    Audio628742 owner;

    /**
     * Returns true when any record changed; onPostExecute uses that to decide whether rows are
     * redrawn.
     */
    @Override
    protected Boolean doInBackground(Object... args) {
      Playlist list = owner.playlist;
      boolean updated = false; 
      // Without both a playlist and the cache service nothing is touched and the result stays
      // false.
      if (list != null && owner.audioCacheService != null){
        boolean cachingEnabled = CacheSettings.isCachingAllowed();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null){
          // When the service plays another list, AudioItem.empty() is compared against each row
          // instead of the service's current item.
          boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem serviceTrack = samePlaylist?owner.audioService.getCurrentItem():AudioItem.empty();
          
          int count = owner.playlist.size();

          // isCancelled is checked on each step, so onStop's cancel(true) ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++){
            AudioItem item = owner.playlist.getItem(i);
            if (item != null){
              String url = item.url;
              
              boolean isServiceTrack = item.isSameTrack(serviceTrack);
     
              if (owner.audioCacheService.hasItem(url)){
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                
                // A record flagged cached whose file is gone, or with caching turned off, is
                // unflagged.
                if (cacheItem.cached){
                  // Unmark the item if the file is not on disk
                  if (!(cachingEnabled && owner.isFileCached(cacheItem.fileName))){
                    owner.audioCacheService.setItemCached(url, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheState.DOWNLOADED){
                  // Mark the item as cached if the file is already on disk
                  if (cachingEnabled && owner.isFileCached(cacheItem.fileName)){
                    owner.audioCacheService.setItemCached(url, true);
                  }
                  else{
                    // A finished download whose file is missing, or with caching off, is reset to
                    // NONE; either branch counts as an update.
                    owner.audioCacheService.setItemStatus(url, CacheState.NONE);
                  }
                  updated = true;
                }
                
                CacheState state = cacheItem.state;
                // With auto-download on, queued remote tracks that are not live streams start
                // downloading.
                if (autoDownload && state == CacheState.QUEUED){
                  if (item.isRemote() && !item.trackType.isLive()){
                    owner.audioCacheService.downloadFile(item.url);
                  }
                }
                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && 
                         (!samePlaylist || !isServiceTrack)){
                  // A row marked playing or streaming that is not the service's current track of
                  // this list is set to STOPPED.
                  owner.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                  updated = true;
                }
              }
              
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; in any other player state it is skipped without counting as an
              // update.
              if (samePlaylist && isServiceTrack){
                if (owner.audioService.isPlaying()){
                  if (owner.audioService.isStreaming()){
                    owner.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                  }
                  else{
                    owner.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                  }
                }
                else{
                  if (!owner.audioService.isPaused()){
                    continue;
                  }
                  owner.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                }
                updated = true;
              }
            } // End if (item != null){
          } // End for
        }
        else{
          // Just clean up the cache, they can choose to download later
          int count = owner.playlist.size();
          // Without the audio service only the cached flags are reconciled; playback marks are
          // left as they are.
          for (int i = 0; i < count && !isCancelled(); i++){
            AudioItem item = owner.playlist.getItem(i);
            
            if (item != null){
              String url = item.url;
              
              if (owner.audioCacheService.hasItem(url)){
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                
                if (cacheItem.cached){
                  if (cachingEnabled && owner.isFileCached(cacheItem.fileName)){
                    continue;
                  }
                  owner.audioCacheService.setItemCached(url, false);
                }
                else{
                  if (cacheItem.state != CacheState.DOWNLOADED){
                    continue;
                  }
                  // Mark the item as cached if the file is already on disk
                  if (cachingEnabled && owner.isFileCached(cacheItem.fileName)){
                    owner.audioCacheService.setItemCached(url, true);
                  }
                  else{
                    owner.audioCacheService.setItemStatus(url, CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null){
      }

      return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated){
      // Redraws the rows only when a record changed and the task was not cancelled.
      if (!isCancelled() && updated){
        if (owner.recyclerView != null){
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null){
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled(){
    }
  }

  /**
   * Null or empty names count as not cached; otherwise the file at the cache service's path for
   * that name must exist.
   */
  private boolean isFileCached(String fileName){
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }
  
  /**
   * Puts into the manager's slot a list built without tracks, carrying this screen's asset path
   * and current modes, then asks the manager to fill it from the resource arrays and save it to
   * the JSON file. The answer arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING.
   */
  private void expandPlaylist(){
    // Expand assets playlist
    Intent intent = new Intent("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio628742_PlaylistManager.class);
    
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio628742/playlist_4";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playbackOrder = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = this.getClass().getName();
    
    Audio628742_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628742_track_files);
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628742_track_titles);
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628742_track_descriptions);
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628742_track_types);
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628742_playlist.json");
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); 
    startService(intent);
    
    spinRefresh();
  }

  @Override
  public void onResume(){
    super.onResume();
  }
  
  @Override
  public void onBackPressed(){
    super.onBackPressed();
  }


  /**
   * Scroll position and player state are written on every pause.
   */
  @Override
  public void onPause() {
    super.onPause();
    
    savePlaybackState();

    retainedInstance = false;
  }
  
  /**
   * Writes to this activity's private preferences: listIndex from the first fully visible row (0
   * when none is), and, when a list exists, its player state name and current track index. Nothing
   * is written before layoutManager exists.
   */
  private void savePlaybackState(){
    if (layoutManager != null){
      
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION){
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null){
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null){
          editor.putInt("listIndex", position);

          if (playlist != null){
            String name = playlist.state.name();
            editor.putString("playerState", name);
            
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }
          
          // commit writes synchronously, so the values are stored before onPause returns.
          editor.commit();
        }
      }
    }
  }
  
  @Override
  public void onDelayedAdLoad(){
    super.onDelayedAdLoad();
    
    // Setup the ads
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
  }
  
  /**
   * Saves the expandable list, stops background work, unbinds and unregisters, then drops cached
   * views.
   */
  @Override
  public void onStop(){
    super.onStop();
    
    // Skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audio628742_PlaylistManager.isSavingOrExpanding(this)){
      requestPlaylistSave();
    }
    if (cacheSyncTask != null){
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Unbind from the service, but do not stop it yet
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    
    // Unregister for intents from the audio service
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Unregister for intents from the set-ringtone service
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister for intents from the play-list manager
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Cached views are dropped so the next title and progress updates look them up again.
    titleView = null;
    seekBar = null;
    stopRefreshSpin();
  }

  /**
   * Cancels a running metadata fetch and forgets its track before the service reference is
   * dropped.
   */
  @Override
  public void onDestroy(){
    if (trackInfoTask != null){
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    
    // Remove audio service hooks
    audioService = null;
    
    super.onDestroy();
  }

  /**
   * Marks that the instance is kept across a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance(){
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys written here are the ones onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    
    if (pendingTrack != null){
      outState.putParcelable("GettingTrackInfo", pendingTrack); 
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is up; otherwise the
    // key is not written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null){
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null){
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Binds the current list to the recycler, restores the scroll and, once the service is known,
   * uses up any auto-play request.
   */
  private void refreshAdapter(){
    if (recyclerView == null){
      return;
    }
    
    // The first call creates the adapter with this activity as track-click and context-menu
    // listener; later calls swap the list into the existing adapter.
    if (recyclerView.getAdapter() == null){
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628742));
    }
    else{
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null){
        adapter.setPlaylist(playlist);
      }
    }
    
    // The scroll is restored after each list change from the listIndex preference.
    restoreListScroll();

    if (playlist != null && audioService != null){
      // Auto-play
      if (autoPlayTrack >= 0){
        // The requested track plays only when the service is stopped, or paused on another list.
        // Example: with the service playing anything, or paused on this list, nothing starts, yet
        // autoPlayTrack is still reset to -1 so the request is used up.
        Playlist activePlaylist = audioService.getPlaylist();
        boolean sameList = playlist.isSamePlaylist(activePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)){
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending){
        Playlist activePlaylist = audioService.getPlaylist();
        boolean sameList = playlist.isSamePlaylist(activePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)){
          playTrack(0);
        }
      }
      else{
        // With no request pending, the reset below is skipped.
        return;
      }
      
      autoPlayPending = false;
    }

  }
  
  /**
   * Track index from the AutoPlayTrack extra; -1 means none. It is cleared after its one attempt,
   * here or in onServiceConnected.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Scrolls to the row stored by savePlaybackState, or to the top when nothing was stored.
   */
  private void restoreListScroll(){
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null){
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null){
        layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Negative positions from the adapter are ignored.
   */
  @Override
  public final void onTrackClick(int track){
    if (track < 0){
      return;
    }
    
    playTrack(track);
    
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Marks the track current in the local list even without a service. The item comes from the
   * adapter; with both item and service present, the service gets this list, start position 0 and
   * continued playback off before the play intent carrying the index.
   */
  private void playTrack(int track){
    if (playlist != null){
      playlist.setCurrentIndex(track);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
    
    if (item != null && audioService != null){
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setContinuePlayback(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", track);
      startService(intent);

      // titleView is dropped so the next title update looks it up again.
      titleView = null;
      
      // Binds with the play intent when not bound yet, leaving the control refresh to
      // onServiceConnected; once bound, the controls are refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }else{
        updateNowPlaying();
      }
    }
  }
  
  /**
   * A named file separate from getPreferences, which holds the list position; this one holds the
   * repeat and shuffle modes read at startup.
   */
  private SharedPreferences getAppPreferences(){
    return getSharedPreferences("com.mivorio.dev794332.app1074802.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Applies the mode to the service, the local list and the indicator, then stores it under
   * REPEAT_MODE so getRepeatMode returns it next time; a toast shows only for a non-empty message.
   */
  private void setRepeatMode(RepeatMode repeatMode, String msg){
    if (audioService != null){
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null){
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        // Save the repeat mode so it can be used for the initial load
        String modeName = repeatMode.name();
        editor.putString("REPEAT_MODE", modeName);
        editor.commit();
      }
    }
    
    if (msg != null && msg.length() > 0){
      showToast(msg);
    }
  }
  
  /**
   * On SHUFFLE the local list is reshuffled; the service's list is reshuffled only if its order
   * differs from the local one. Switching to SEQUENTIAL only changes the order flag on both.
   */
  private void setShuffleMode(PlaybackOrder playbackOrder, String msg){
    if (playlist != null){
      playlist.playbackOrder = playbackOrder;
      if (playbackOrder == PlaybackOrder.SHUFFLE){
        playlist.shuffle();
      }
    }
    
    Playlist activePlaylist = null;
    if (audioService != null){
      activePlaylist = audioService.getPlaylist();
    }
    if (activePlaylist != null){
      activePlaylist.playbackOrder = playbackOrder;
      if (playbackOrder == PlaybackOrder.SHUFFLE){
        if (playlist == null||!activePlaylist.hasSameOrder(playlist)){
          activePlaylist.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(playbackOrder);
    
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        // Save the playlist mode so it can be used for the initial load
        String modeName = playbackOrder.name();
        editor.putString("PLAYLIST_MODE", modeName);
        editor.commit();
      }
    }
    
    if (msg != null && msg.length() > 0){
      showToast(msg);
    }
  }
  
  /**
   * The preference wins: readRepeatPref returns OFF when nothing is stored and null only when the
   * preferences object is null, so the playlist and service fallbacks apply only in that case.
   */
  private RepeatMode getRepeatMode(){
    RepeatMode repeatMode = readRepeatPref();
    if (repeatMode == null){
      if (playlist != null){
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null){
        repeatMode = audioService.getRepeatMode();
      }
      else{
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
   */
  private PlaybackOrder getShuffleMode(){
    PlaybackOrder shuffleMode = readShufflePref();
    if (shuffleMode == null){
      if (playlist != null){
        shuffleMode = playlist.playbackOrder;
      }
      else if (audioService != null){
        shuffleMode = audioService.getPlaybackOrder();
      }
      else{
        shuffleMode = PlaybackOrder.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }


  /**
   * valueOf throws if the stored name is not a PlaybackOrder constant.
   */
  private PlaybackOrder readShufflePref(){
    PlaybackOrder shuffleMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null){
      String modeName = prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
      shuffleMode = PlaybackOrder.valueOf(modeName);
    }
    return shuffleMode;
  }
  
  private RepeatMode readRepeatPref(){
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null){
      String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(modeName);
    }
    return repeatMode;
  }

  /**
   * Shows share as an action when allowed and keeps the refresh item only when needed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionShown){
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null){
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null){
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else{
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept and remembered only when refresh is needed; a spin requested before
    // the menu existed starts now.
    if (needRefreshAction){
      refreshMenuItem=menu.findItem(R.id.refresh);
      if (startProgressPending){
        spinRefresh();
      }
    }
    else{
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Checks the submenu entries for the current modes each time the menu opens; any order other
   * than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
   * "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the shuffle option
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null){
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null){
        PlaybackOrder shuffleMode = getShuffleMode();
        int id = shuffleMode == PlaybackOrder.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
        item =  subMenu.findItem(id);
        if (item != null){
          item.setChecked(true);
        }
      }
    }

    // Set the repeat option
    item = menu.findItem(R.id.repeat_mode);
    if (item != null){
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null){
        int id = R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode){
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        item =  subMenu.findItem(id);
        if (item != null){
          item.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Menu actions; items left unhandled go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    boolean handled = false;
    
    switch (item.getItemId()){
    case R.id.share: {
      String name = "";
      // With a service track, the text is the listening-to string for its title (skipped when that
      // is the no-track text), followed by a space and the URL for remote items. Without one, the
      // local current item is described by buildNowPlayingText; if both give nothing, the app
      // label is used.
      if (audioService != null && audioService.hasTrack()){
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null && trackTitle.length() > 0 && 
            !trackTitle.equals(getString(R.string.no_track))){
          name = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()){
          if (name.length() > 0){
            name += " ";
          }
          name += currentItem.url;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1){
        name = buildNowPlayingText(playlist.getCurrentItem());
      }
      
      if (name.length() == 0){
        name = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
      }
      
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent
      .putExtra(android.content.Intent.EXTRA_TEXT, name);
      startActivity(shareIntent);
      
      handled = true;
      break;
    }
      
    // No lookup is done; the no-current-track toast is shown every time.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The shuffle entries leave handled false, so after the mode is set the superclass result is
    // returned.
    case R.id.shuffle_mode_off:
      setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(PlaybackOrder.SHUFFLE, null);
      break;
    // Repeat entries act only once a list is loaded.
    case R.id.repeat_mode_off:
      if (playlist != null){
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null){
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null){
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.refresh:
      // Refresh saves the scroll position first, then rebuilds the list through the manager.
      savePlaybackState();
      
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
      
      handled = true;
      break;
    case R.id.stop:
      if (audioService != null){
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      break;
    }
    if (handled){
      return handled;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * True whenever the service holds this list, whatever its player state; playing, paused and
   * stopped all count.
   */
  private boolean isCurrentPlaylistPlaying(){
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Each entry's item id is the track index and its group the action, which onContextItemSelected
   * decodes; invalid indexes get no menu.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index){
    if (playlist==null||!playlist.isValidIndex(index)){
      return;
    }
    
    AudioItem item = playlist.getItem(index);
    if (item != null){
      menu.setHeaderTitle(item.title);
      menu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
    }
    else{
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    
    if (ringtoneAllowed){
      // The ringtone entry appears only on phone-capable devices.
      if (isPhoneCapable()){
        menu.add(SET_RINGTONE_REQUEST_CODE, index, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationAllowed){
      menu.add(SET_NOTIFICATION_REQUEST_CODE, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed){
      menu.add(SET_ALARM_REQUEST_CODE, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed){
      menu.add(SHARE_TRACK_GROUP, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Decodes the group as the action and the item id as the track index.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item){
    int index = item.getItemId();
    // An id of -1 carries no track, so the superclass handles it.
    if (index == -1){
      return super.onContextItemSelected(item);
    }
    
    switch(item.getGroupId()){
    case TRACK_INFO_GROUP:
      if (playlist != null){
        AudioItem selected = playlist.getItem(index);
        if (selected != null){
          pendingTrack = selected;
          // Preparing dialog 3 starts the metadata fetch for pendingTrack.
          showDialog(3);
        }
      }
      break;
    case SET_RINGTONE_REQUEST_CODE:
      if (ringtoneAllowed){
        // Each set-as action first needs the write-settings permission; once that holds,
        // setMediaWithPermission checks the storage permission next.
        if (canWriteSettings()){
          setMediaWithPermission(SET_RINGTONE_REQUEST_CODE, index);
        }
        else{
          requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, index);
        }
      }
      break;
    case SET_NOTIFICATION_REQUEST_CODE:
      if (notificationAllowed){
        if (canWriteSettings()){
          setMediaWithPermission(SET_NOTIFICATION_REQUEST_CODE, index);
        }
        else{
          requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, index);
        }
      }
      break;
    case SET_ALARM_REQUEST_CODE:
      if (alarmAllowed){
        if (canWriteSettings()){
          setMediaWithPermission(SET_ALARM_REQUEST_CODE, index);
        }
        else{
          requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, index);
        }
      }
      break;
    case SHARE_TRACK_GROUP:
      if (shareAllowed){
        Intent intent = null;
        if (playlist != null){
          AudioItem selected = playlist.getItem(index);
          if (selected != null){
            String msg = buildNowPlayingText(selected);
            // A track that yields no text is shared as listening to the app itself.
            if (msg.length() == 0){
              msg = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
            }
  
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
          }
          else{
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else{
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null){
          startActivity(intent);
        }
      }
      break;
        
    case 11: // Download the track, then play it
      if (playlist != null){
        AudioItem selected = playlist.getItem(index);
        if (selected != null && selected.isRemote() && !selected.trackType.isLive()){
          // A fresh request code from IdGenerator for each download keeps this PendingIntent from
          // matching an earlier one that differs only in extras; with flags 0 such a match would
          // return the earlier intent with its old track index.
          int requestCode = IdGenerator.next();
          Playlist list = playlist;
          String title = selected.title;
          Intent autoplayIntent = new Intent("com.mivorio.dev794332.app1074802.audio.action.PLAY", null, this, AudioService.class);
          autoplayIntent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", index);
          autoplayIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
          if (list != null){
            autoplayIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_ID", list.id);
          }
          autoplayIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_MANAGER_PREFIX",
              Audio628742_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()){
            autoplayIntent.putExtra("com.mivorio.dev794332.app1074802.extra.TITLE", title);
          }
          String filename = "Audio628742_playlist.json";
          // The autoplay intent also carries a PendingIntent that loads the saved playlist file,
          // plus the list id and the manager's action prefix.
          Intent playlistLoadIntent = Audio628742_PlaylistManager.createLoadIntent(this, filename);
          autoplayIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_LOAD_INTENT", 
                          PendingIntent.getService(
                            this, 
                            IdGenerator.next(), 
                            playlistLoadIntent, 
                            0));
          
          PendingIntent autoplayServiceIntent =
            PendingIntent.getService(this, requestCode, autoplayIntent, 0);
          if (autoplayServiceIntent != null){
            // With the cache service bound the download is queued directly; otherwise the cache
            // service is started with a DOWNLOAD intent carrying the same URL and autoplay intent.
            if (audioCacheService != null){
              audioCacheService.queueDownload(selected.url, false, true, autoplayServiceIntent);
            }
            else{
              Intent intent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DOWNLOAD", null, 
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", selected.url);
              intent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY_INTENT", autoplayServiceIntent);
              startService(intent);
            }
            
            getEventName();
            getActivityTitleForAnalytics();
          }
          else{
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12: // Download the track
      if (playlist != null){
        AudioItem selected = playlist.getItem(index);
        // Only remote tracks that are not live streams can be downloaded.
        if (selected != null && selected.isRemote() && !selected.trackType.isLive()){
          if (audioCacheService != null){
            audioCacheService.downloadFile(selected.url);
          }
          else{
            Intent intent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", selected.url);
            intent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    case 13: // Cancel the download
      // Cancelling needs the bound cache service; there is no intent fallback.
      if (playlist != null && audioCacheService != null){
        AudioItem selected = playlist.getItem(index);
        if (selected != null){
          audioCacheService.cancelDownload(selected.url);
        }
      }
      break;
    case 14: // Play
      playTrack(index);
      
      getEventName();
      getActivityTitleForAnalytics();
      
      break;
    case 15: // Play
      playTrack(index);
      
      getEventName();
      getActivityTitleForAnalytics();
      
      break;
    case 16: // Pause the current track
      // Pause and stop act only when the index is the current track of the list the service is
      // playing.
      if (audioService != null && 
          playlist != null && 
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrent(index)){
        audioService.startPosition = 0;
        audioService.setContinuePlayback(false);
      
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17: // Stop the current track
      if (audioService != null && 
          playlist != null && 
          playlist.isSamePlaylist(audioService.getPlaylist()) &&
          playlist.isCurrent(index)){
        audioService.startPosition = 0;
        audioService.setContinuePlayback(false);
      
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case 18: // Rewind the track to the start
      // For the service's current track it seeks to 0 and clears the stored resume index; for any
      // other track only the stored index is cleared, which needs the cache service. Rows are
      // redrawn when either happened.
      if (audioService != null && playlist != null){
        boolean changed = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)){
          audioService.startPosition = 0;
          audioService.setContinuePlayback(false);
          
          audioService.seekTo(0);
          
          if (audioCacheService != null){
            audioCacheService.setItemIndex(playlist.fileNameAt(index), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null){
          audioCacheService.setItemIndex(playlist.fileNameAt(index), 0);
          changed = true;
        }
        
        if (changed){
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null){
            recyclerAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: // Delete the cached file
      // Deletion goes through the bound cache service or, failing that, a DELETE intent.
      if (playlist != null){
        AudioItem selected = playlist.getItem(index);
        if (selected != null){
          if (audioCacheService != null){
            audioCacheService.deleteCacheFile(selected.url);
          }
          else{
            Intent intent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DELETE", null, 
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", selected.url);
            startService(intent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * The storage write permission must hold before a track is set as a sound. Request code and
   * track are stored first so the dialog and result callbacks can find them; with the permission
   * already granted, the action runs at once and the pair is cleared.
   */
  private void setMediaWithPermission(int requestCode, int trackIndex){
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // After an earlier refusal an explanation comes first: OK requests the permission with the
        // stored code, while Cancel or dismissing clears the pending pair.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
              // Request code is used to identify the original action
              ActivityCompat.requestPermissions(Audio628742.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
              break;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
          
        };

        showPermissionDialog(
          getString(R.string.file_save_permission_request), 
          listener,
          cancelListener);
        return;
      }

      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      // The pending pair stays set until onRequestPermissionsResult reads it.
      return;
    }
    
    // Permission has already been granted; write the settings.
    switch (requestCode){
    case SET_RINGTONE_REQUEST_CODE:
      setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case SET_NOTIFICATION_REQUEST_CODE:
      setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case SET_ALARM_REQUEST_CODE:
      setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(String alertText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener){
    new AlertDialog.Builder(this)
    .setMessage(alertText)
    .setPositiveButton(android.R.string.ok, onClickListener)
    .setNegativeButton(android.R.string.cancel, onClickListener)
    .setOnCancelListener(onCancelListener)
    .create()
    .show();
  }
  
  /**
   * Codes 1 to 3 match the set-as groups, and the track comes from pendingTrackIndex. At -1,
   * isValidIndex fails inside setMediaAs and it shows the could-not-get-item toast. The pair is
   * cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case SET_RINGTONE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case SET_ALARM_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains the need, and on OK opens the system write-settings screen for this package; the
   * outcome is read in onActivityResult.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex){
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String alertText;
    alertText = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev794332.app1074802"));
          Audio628742.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
          break;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    };
    
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      
    };

    showPermissionDialog(
        alertText, 
        listener,
        cancelListener);
  }
  
  /**
   * Below API 23 there is no check here and true is returned.
   */
  private boolean canWriteSettings(){
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * Called from metadata callbacks. Clears the task and pending track at once, then on the main
   * thread removes the progress dialog, fills the fields, resets the scroll and shows dialog 2.
   */
  private void showTrackInfo(final AudioItem track, final Track result){
    trackInfoTask = null;
    pendingTrack = null;

    if (handler != null){
      handler.post(new Runnable(){
        @Override
        public void run() {
          removeDialog(3);
          
          setTrackInfo(track, result);
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(track.url);
        }
      });
    }
  }

  /**
   * With a real result the song goes on its own paragraph under the track title, e.g. "Station"
   * and "Song" give "Station", two line separators, "Song"; the status text lists online state,
   * listeners, peak, maximum and bitrate. Artist, album and year are set empty here, so dialog 2
   * hides those sections.
   */
  private void setTrackInfo(AudioItem track, Track result){
    if (result != null && result != Track.empty()){
      String separator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0){
        trackInfoTitle = track.title + separator + separator + result.getSongTitle();
      }
      else{
        trackInfoTitle = track.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(getString(result.streamStatus != 0? R.string.metadata_status_online: R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners,
              result.currentListeners, result.uniqueListeners))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, result.maxListeners))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, result.bitrate))
          .toString();
    }
    else{
      trackInfoTitle = track.title;
      trackInfoShoutcast = "";
    }
    
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }
  
  /**
   * A null URL counts as not new.
   */
  private boolean isNewHtml(String url){
    return url != null && !url.equals(lastBadHtml);
  }
  
  /**
   * With managed dialogs, onCreateDialog runs once per id until removeDialog, while
   * onPrepareDialog runs on each showDialog, so content and fetches are handled there.
   */
  @Override
  protected Dialog onCreateDialog(int id){
    Dialog dialog;
    switch (id){
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      dialog = new AlertDialog.Builder(this)
      .setCancelable(true)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which){
          // OK and cancel both clear the flag, which onSaveInstanceState then stores.
          showingTrackInfo = false;
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog){
          showingTrackInfo = false;
        }})
      .create();
      break;
      
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops a running fetch and removes the dialog; without a task the dialog is only
      // cancelled.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrack = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog){
    super.onPrepareDialog(id, dialog);
    
    switch (id){
    case 2:
      // Each section appears only when its text is non-empty; the title falls back to a
      // placeholder string.
      if (showingTrackInfo && trackInfoView != null){
        TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (view != null){
          if (trackInfoTitle != null && trackInfoTitle.length() > 0){
            view.setText(trackInfoTitle);
          }
          else{
            view.setText(getString(R.string.track_has_no_title));
          }
        }
        
        View divider = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0){
          if (divider != null){
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null){
            line.setVisibility(View.VISIBLE);
          }
          if (view != null){
            view.setText(trackInfoArtist);
            view.setVisibility(View.VISIBLE);
          }
        }
        else{
          if (divider != null){
            divider.setVisibility(View.GONE);
          }
          if (line != null){
            line.setVisibility(View.GONE);
          }
          if (view != null){
            view.setVisibility(View.GONE);
          }
        }

        divider = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        view = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
          if (divider != null){
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null){
            line.setVisibility(View.VISIBLE);
          }
          if (view != null){
            view.setText(trackInfoAlbum);
            view.setVisibility(View.VISIBLE);
          }
        }
        else{
          if (divider != null){
            divider.setVisibility(View.GONE);
          }
          if (line != null){
            line.setVisibility(View.GONE);
          }
          if (view != null){
            view.setVisibility(View.GONE);
          }
        }

        divider = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        view = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0){
          if (divider != null){
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null){
            line.setVisibility(View.VISIBLE);
          }
          if (view != null){
            view.setText(trackInfoYear);
            view.setVisibility(View.VISIBLE);
          }
        }
        else{
          if (divider != null){
            divider.setVisibility(View.GONE);
          }
          if (line != null){
            line.setVisibility(View.GONE);
          }
          if (view != null){
            view.setVisibility(View.GONE);
          }
        }
        
        divider = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
          if (divider != null){
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null){
            line.setVisibility(View.VISIBLE);
          }
          if (view != null){
            view.setText(trackInfoShoutcast);
            view.setVisibility(View.VISIBLE);
          }
        }
        else{
          if (divider != null){
            divider.setVisibility(View.GONE);
          }
          if (line != null){
            line.setVisibility(View.GONE);
          }
          if (view != null){
            view.setVisibility(View.GONE);
          }
        }
        
        divider = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        view = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0){
          if (divider != null){
            divider.setVisibility(View.VISIBLE);
          }
          if (line != null){
            line.setVisibility(View.VISIBLE);
          }
          if (view != null){
            view.setText(trackInfoDescription);
            view.setVisibility(View.VISIBLE);
            
            // The scroll is posted so it runs after the new text is laid out; scrolling earlier
            // would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null){
              scrollView.post(new Runnable() { 
                @Override
                public void run() { 
                  scrollView.scrollTo(0, trackInfoScrollY);  
                } 
              });          
            }
          }
        }
        else{
          if (divider != null){
            divider.setVisibility(View.GONE);
          }
          if (line != null){
            line.setVisibility(View.GONE);
          }
          if (view != null){
            view.setVisibility(View.GONE);
          }
        }
        
      }
      break;
    case 3: {
      // Each preparation of dialog 3 launches one fetch for pendingTrack; with no track the dialog
      // is removed again.
      final AudioItem item = pendingTrack; 
      if (item != null){
        if (item.trackType.isLive()){
          // Live streams are only queried if their address has not failed before
          if (isNewHtml(item.url)){
            this.pendingTrack = item;
            ShoutcastCallback streamCallback = new ShoutcastCallback(){
              @Override
              public void onMetadata(String url, Track result){
                // A stream whose status page gave nothing is remembered, so it is not queried again
                if (result == null || result == Track.empty()){
                  lastBadHtml = item.url;
                }
                showTrackInfo(item, result);
              }
            };
            StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
            trackInfoTask = streamTask;
            streamTask.execute(item.url);
            break;
          }
          // A stream that failed before gets an empty result at once, so only the item's title and
          // description are shown.
          showTrackInfo(item, Track.empty());
          break;
        }

        this.pendingTrack = item;
        // For files the callback ignores the returned metadata and passes an empty Track, so only
        // the item's own title and description appear.
        FileMetadataCallback callback = new FileMetadataCallback(){
          @Override
          public void onMetadata(String url, AudioMetadata result){
            showTrackInfo(item, Track.empty());
          }
        };
        if (item.isAsset()){
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);
          trackInfoTask = assetTask;
          try{
            String fileName = item.url;
            // A list still loading after recreation has this screen's path as its folder.
            String folder = playlist != null ? playlist.folder : "Audio628742/playlist_4";
            // Example: folder "Audio628742/playlist_4" and url "a.mp3" open
            // "Audio628742/playlist_4/a.mp3"; a null or empty folder uses the url alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            // openFd throws IOException when the asset is missing or stored compressed; the catch
            // clears the fetch state and removes the progress dialog.
            assetTask.execute(getAssets().openFd(path));
          }
          catch (IOException e){
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrack = null;
            if (handler != null){
              handler.post(new Runnable(){
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
          }
          break;
        }
        // Other items that are not assets are read by URL.
        FileMetadataTask fileTask = new FileMetadataTask(callback);
        trackInfoTask = fileTask;
        fileTask.execute(item.url);
      }
      else{
        if (handler != null){
          handler.post(new Runnable(){
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
      break;
    }
    default:
      break;
    }

  }

  /**
   * The result code is not used; the permission is tested again instead. When it holds, the
   * pending action moves on to the storage step; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, 
                               int resultCode, 
                               Intent data){
    switch (requestCode){
    case WRITE_SETTINGS_REQUEST_CODE:
      if (canWriteSettings()){
        if (pendingRequestCode != -1 && pendingTrackIndex != -1){
          setMediaWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else{
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    default:
      break;
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE reports no phone.
   */
  private boolean isPhoneCapable(){
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return manager==null||manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Checks in order: external storage mounted, a list, a valid item, not a live stream, and for
   * ringtones a phone; each failure shows its own toast. The work then goes to SetRingtoneService
   * with the item, the list's folder and the type.
   */
  private void setMediaAs(int trackIndex, int ringtoneType){
    if (isStorageMounted()){
      if (playlist != null){
        AudioItem selected = null;
        if (playlist.isValidIndex(trackIndex)){
          selected = playlist.getItem(trackIndex);
        }
        if (selected != null){
          if (selected.trackType.isLive()){
            String msg = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
          }
          
          if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.AUDIO_ITEM", selected);
          intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.AUDIO_FOLDER", 
              playlist.folder);
          intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else{
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else{
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else{
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Only the three RingtoneManager types are accepted; any other value throws.
   */
  private String getTypeName(int ringtoneType){
    String typeName;
    switch (ringtoneType){
    case RingtoneManager.TYPE_RINGTONE:
      typeName = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeName = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }
  
  /**
   * Compares the external storage state against MEDIA_MOUNTED.
   */
  private static boolean isStorageMounted(){
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds title, details in parentheses, then the URL for remote items. Example: title "Song",
   * album "A", no artist, year "1999" give "Song (A, 1999)"; a remote item appends a space and its
   * URL. An empty title uses the URL alone. The result passes through listening_to even for a null
   * item.
   */
  private String buildNowPlayingText(AudioItem selected){
    String nowPlaying = "";
    if (selected != null){
      String title = selected.title;
      if (title != null && title.length() > 0){
        String album = selected.album;
        String artist = selected.artist;
        String year = selected.year;
        
        boolean hasAlbum =  album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        if (hasAlbum || hasArtist || hasYear){
          title += " (";
          
          if (hasAlbum){
            title += album;
            if (hasArtist){
              title += ", " + artist;
            }
            if (hasYear){
              title += ", " + year;
            }
          }
          else if (hasArtist){
            title += artist;
            if (hasYear){
              title += ", " + year;
            }
          }
          else if (hasYear){
            title += year;
          }
          
          title += ")";
        }
        
        // Append the file name, if any
        if (selected.isRemote()){
          if (title.length() > 0){
            title += " ";
          }
          title += selected.url;
        }
        
        nowPlaying = title;
      }
      else{
        String path = selected.url;
        if (path != null && path.length() > 0){
          nowPlaying = selected.url;
        }
      }
    }
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }

  /***************** Player controls *****************/

  /* Current playback status from the service */
  private TextView  titleView;
  /**
   * Looked up lazily; onStop clears titleView and seekBar so the next update finds them again.
   */
  private TextView  currentTimeView;
  private TextView  totalTimeView;
  private SeekBar     seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Last text given to setTrackTitle, compared with the no-track string by several handlers and
   * saved with the instance state.
   */
  private String statusText;
  
  /* Player service related data */
  private AudioService audioService;
  /**
   * serviceBound is set in onServiceConnected; bindRequested marks a bindService call still
   * waiting for it. Both gate the unbind in onStop.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  
  /**
   * Set by cacheServiceConnection; each use checks it for null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  
  private AudioCacheCallback cacheServiceHandle;
  
  /**
   * Connects the screen to the audio service: refreshes the controls, settles which list object
   * both sides use, then uses up any auto-play request.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Now that the service is bound, obtain the bound service instance
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      // Everything below checks audioService again, since the binder may not yield an instance.
      serviceBound = true;
      
      // Update the player controls
      updateNowPlaying();
      refreshProgress();

      if (audioService != null && isCurrentPlaylistPlaying()){
        if (audioService.getState() == PlayerState.Paused){
          if (blinkController != null){
            blinkController.start();
          }
        }
      }
      
      // When the service already holds a non-empty copy of this list, the screen adopts the
      // service's object, so index and state changes from either side are seen by both; otherwise
      // this screen's list is handed to the service.
      if (playlist != null && audioService != null){
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0){
          if (playlist.isSamePlaylist(servicePlaylist)){
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            // refreshCacheState always returns false, so continued playback is switched off here.
            audioService.setContinuePlayback(refreshCacheState());
            refreshCacheState();
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null){
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else{
          // Tell the service about the current play-list
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setContinuePlayback(refreshCacheState());
        }
        refreshCacheState();
        
        // Auto-play runs here too, for requests made before the service connected; unlike
        // refreshAdapter, the player state is not checked, and the request is cleared after one
        // attempt.
        if (autoPlayTrack >= 0){
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending){
          playTrack(0);
          autoPlayPending = false;
        }
      }
      
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  
  /**
   * On connect, selects the shared cache file and folds this screen's own cache file into it,
   * deleting that file.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheServiceBound = true;
      
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio628742_cache.dat");
      refreshCacheState();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheServiceHandle = null;
      refreshCacheState();
    }
  };
  
  /**
   * Each tick flips the current-time view between visible and invisible; stopBlink leaves it
   * visible.
   */
  private BlinkController blinkController = new BlinkController(new Runnable(){
    @Override
    public void run() {
      if (currentTimeView != null){
        if (blinkState){
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else{
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });
  
  /**
   * Without the menu item yet, the spin is deferred through startProgressPending until
   * onCreateOptionsMenu.
   */
  private void spinRefresh(){
    if (refreshMenuItem != null){
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressPending = false;
    }
    else{
      startProgressPending = true;
    }
  }
  
  /**
   * Clears any deferred spin too, so a later menu creation does not start it.
   */
  private void stopRefreshSpin(){
    if (refreshMenuItem != null){
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressPending = false;
  }

  /**
   * Sends a LOAD request for the JSON file with maxAgeMillis; PlaylistManagerReceiver handles the
   * answer.
   */
  private void requestPlaylistLoad(long maxAgeMillis){
    Intent intent = new Intent("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.action.LOAD", null,
        this, Audio628742_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628742_playlist.json");
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The manager reads the list from its static slot, so the slot is set before the SAVE request
   * starts.
   */
  private void requestPlaylistSave(){
    Intent intent = new Intent("com.mivorio.dev794332.app1074802.Audio628742.PlaylistManager.action.SAVE", null,
        this, Audio628742_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628742_playlist.json");
    Audio628742_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Rebuilds the control bar from the service and reattaches the seek listener.
   */
  private void updateNowPlaying() {
    // Update the player controls based on the player status
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null){
      return;
    }
    
    // Without the service, or with it on another list, the bar is reset, blinking stops and rows
    // are redrawn.
    if (audioService == null || !isCurrentPlaylistPlaying()) {
      // Not playing... disable the seekbar and reset the controls
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      
      stopBlink();
      
      RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
      if (recyclerAdapter != null){
        recyclerAdapter.notifyDataSetChanged();
      }
      
      return;
    }
    
    seekBar.setEnabled(true);

    // Playing or paused: the bar's max becomes the track duration in milliseconds.
    if (audioService.hasTrack()) {
      // Playing/paused... update the controls to the current status
      seekBar.setMax(audioService.getDuration());

      // The service's title is used only when none is shown or the no-track text is, so a newer
      // title from a broadcast is kept.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }
      
      int currentTime = audioService.getCurrentPosition();
      // -1 from the service means no position, shown as "0:00".
      if (currentTime != -1){
        seekBar.setProgress(currentTime);
        setCurrentTime(TimeFormatter.format(currentTime));
      }
      else{
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      
      int totalTime = audioService.getDuration();
      if (totalTime != -1){
        setTotalTime(TimeFormatter.format(totalTime));
      }
      else{
        setTotalTime("0:00");
      }
      
      if (audioService.isPlaying()) {
        // Starts the one-second progress loop while playing.
        seekBar.postDelayed(progressRunnable, 1000);
      }
      
    } else {
      // No track loaded yet
      seekBar.setProgress(0);
    }
    
    
    // Allow the user to drag the progress bar around
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user drags seek, and only on this list; the time text follows the thumb in both
        // cases.
        if (fromUser && audioService != null) {
          if (isCurrentPlaylistPlaying()){
            audioService.seekTo(progress);
          }
          setCurrentTime(formatTime(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {}

      @Override
      public void onStopTrackingTouch(SeekBar bar) {}
    });
    
    updatePlayPauseButtons(audioService.isPlaying());
  }
  
  /**
   * Exactly one of play and pause is visible; a service playing another list still shows play.
   */
  private void updatePlayPauseButtons(boolean playing){
    playing = playing && isCurrentPlaylistPlaying();
    
    // Show the correct set of controls
    if (playButton == null){
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null){
      if (playing){
        playButton.setVisibility(View.GONE);
      }
      else{
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null){
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null){
      if (playing){
        pauseButton.setVisibility(View.VISIBLE);
      }
      else{
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * SHUFFLE only retints, keeping whatever drawable is set; SEQUENTIAL and any other value restore
   * the shuffle icon with the normal tint.
   */
  private void updateShuffleIndicator(PlaybackOrder shuffleMode){
    ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (btn != null){
      switch (shuffleMode){
      case SHUFFLE:
        btn.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        break;
      default:
      case SEQUENTIAL:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK take the selected tint, OFF and
   * any other mode the normal one.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode){
    ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
    if (btn != null){
      switch (repeatMode){
      case OFF:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        btn.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
        btn.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        btn.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        break;
      default:
        btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        btn.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Empty or null messages show nothing.
   */
  private void showToast(String msg){
    if (msg != null && msg.length() > 0){
      if (toast == null){
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null){
        toast.setText(msg);
        toast.show();
      }
    }
  }
  
  /**
   * The view is looked up on first use and cached; a missing view is skipped.
   */
  private void setTotalTime(String text){
    if (totalTimeView == null){
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null){
      totalTimeView.setText(text);
    }
  }
  
  private void setCurrentTime(String text){
    if (currentTimeView == null){
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null){
      currentTimeView.setText(text);
    }
  }
  
  /**
   * statusText is updated even when the view cannot be found, so later comparisons still see the
   * intended text.
   */
  private void setTrackTitle(String text){
    statusText = text;
    
    if (titleView == null){
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null){
      titleView.setText(text);
    }
  }
  
  /**
   * Needs currentTimeView to have been found; the view is left visible once blinking stops.
   */
  private void stopBlink(){
    if (blinkController != null && currentTimeView != null){
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private static String formatTime(int millis){
    return TimeFormatter.format(millis);
  }

  // Hooks that have no effect in this build
  private static boolean refreshOnPlay(){
    return true;
  }

  private static boolean refreshProgress(){
    return false;
  }

  private static boolean refreshNowPlaying(){
    return true;
  }

  private static boolean refreshCacheState(){
    return false;
  }

  /**
   * Reposts itself every 1000 ms while the service is playing and the seek bar exists; a stopped
   * player, a null service or a cleared seekBar ends the loop. A -1 position goes to setProgress,
   * which ProgressBar clamps to 0, with "0:00" shown.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override 
    public void run() {
      if (audioService == null){
        return;
      }
      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1){
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
        else{
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
        return;
      }
      refreshProgress();
    }
  };

  /**
   * Dispatches the control-bar buttons by view id.
   */
  @Override
  public void onClick(View clickedView) {
    int id;
    if (clickedView == null){
      return;
    }
    id = clickedView.getId();
    if (id == R.id.play){
      if (audioService != null) {
        // Play hands this list to the service and plays its current index, or 0 without a list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
        startService(intent);
        
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop){
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // With the service on this list, previous and next go through it; otherwise only the local
      // selection moves and the rows are redrawn, and nothing plays.
      if (isCurrentPlaylistPlaying()){
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null){
        playlist.previous();
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null){
          recyclerAdapter.notifyDataSetChanged();
        }
      }
      else{
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()){
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null){
        playlist.next(AddReason.MANUAL);
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null){
          recyclerAdapter.notifyDataSetChanged();
        }
      }
      else{
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle){
      // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
      PlaybackOrder order = getShuffleMode();
      if (order == PlaybackOrder.SEQUENTIAL){
        setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else{
        setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat){
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each step.
      RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode){
      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      default:
        break;
      }
    }
  }
  
}
