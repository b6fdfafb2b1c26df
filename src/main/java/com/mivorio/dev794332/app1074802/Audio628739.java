/*
 * Drives a list-of-tracks screen against a bound playback service, keeping the transport buttons,
 * seek bar, title text and shuffle and repeat indicators in step with what the service reports. On
 * creation it either builds the list directly from resource arrays or asks a separate list-manager
 * service to load or expand a saved list. That service answers through local broadcasts, which
 * replace the list on screen and pass it to the player. The service reference and all three
 * receivers are live only between onStart, which binds and registers them, and onStop, which
 * unbinds, unregisters and saves an expandable list. Long-pressing a track opens actions such as
 * ringtone, share and track info, and the permission flows behind them keep the pending request in
 * two fields until it finishes.
 */
package com.mivorio.dev794332.app1074802;

import android.Manifest;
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

public class Audio628739 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once and the share
	 * actions use it for their fallback text.
	 */
	int appLabelId = -1;
	/**
	 * One checker is shared by every instance of this screen, and only isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private static boolean defaultFlag = true;
	/**
	 * Holds the last primary colour reported by onToolbarSwatchReady, which is also painted behind
	 * the music controls.
	 */
	private int toolbarSwatchColor;

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker about this activity with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Together with pendingTrackIndex this holds a ringtone, notification or alarm request while a
	 * permission dialog, the system settings screen or the permission callback is still
	 * outstanding; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast is created lazily and reused by showToast, so a new message replaces the text
	 * of the one already on screen.
	 */
	private Toast toast = null;
	/**
	 * Both colours keep this initial value until applyThemeColors resolves a colour from the
	 * toolbar theme or is given one by the swatch callback.
	 */
	private int themeColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindingInProgress stops onStart
	 * from issuing a second bindService while the first is still waiting; onStop clears both
	 * flags.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Each of these flags gates one context-menu entry and its handler; all of them start true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flips on every blinker tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so runnables
	 * posted from metadata callbacks touch dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled from the default display in onCreate; -1 means no display was available.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent; it is
	 * used once by onServiceConnected or updatePlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the playback service after bindService and takes the first chance to reconcile the
	 * service's list with this screen's list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through a reference whose get() can return null, so
			// every later use of audioService below checks for null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerControls();

			// When the service is already paused on this list on reconnect, the blinking time
			// display is resumed so the paused state stays visible.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// A service that has no list, or an empty one, is given this screen's list with start
			// position 0 and continue-playback off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit start index from the launch intent takes priority over
				// pendingAutoPlay, which plays from the first track; both are cleared so that a
				// later reconnect does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The icons are refreshed only now because the mode resolvers can fall back to values
			// read from the service.
			updateShuffleIcon(resolvePlaybackOrder());
			updateRepeatIcon(resolveRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Each tick toggles the current-time view, so the paused position flashes; stopBlink restores
	 * it to visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Audio628739.this.currentTimeView != null) {
				if (blinkVisible) {
					Audio628739.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio628739.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself one second
	 * (1000 ms) later for as long as the service reports playing, so the updates stop on their own
	 * after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (Audio628739.this.seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// The service reports -1 when it has no position; the text then reads "0:00"
				// instead of a formatted time.
				if (seekPosition != -1) {
					Audio628739.this.seekBar.setProgress(seekPosition);
					Audio628739.this.setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					Audio628739.this.seekBar.setProgress(seekPosition);
					Audio628739.this.setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Posting through the seek bar runs the next update on the view's own message
					// queue.
					Audio628739.this.seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The last text passed to setTrackTitle; it is kept in the saved state and compared with the
	 * "no track" string to decide whether a title may be overwritten.
	 */
	private String statusText;
	private AudioCacheService cacheService;
	/**
	 * Gives the activity the cache service once it is bound, so the context-menu actions can call
	 * it directly instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The cache file is selected first, and only then is the per-screen cache file merged
			// into it and deleted, so the merge has a target.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio628739_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			// Losing the cache service also drops the playlist loader callback.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * cacheBound is true only between the cache connection's connect and disconnect callbacks.
	 */
	private boolean cacheBound;
	private AudioCacheCallback playlistLoader;
	/**
	 * Started elsewhere, this task is cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * The inflated track-info layout; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * These fields are the contents of the track-info dialog; they are written to the saved-state
	 * bundle and read back in onCreate so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose metadata is being fetched and is non-null while the progress
	 * dialog is up; pendingTask is the running fetch, cancelled from the progress dialog or in
	 * onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose metadata fetch returned nothing, so isNewHtml can skip a
	 * repeat fetch; volatile because a fetch callback writes it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the list has to be loaded or expanded by the list-manager service instead of being
	 * built directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the list and the service are ready; onCreate clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem is set only when the refresh action is wanted; refreshSpinnerPending
	 * remembers a spinner request made before the menu existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be showing; both the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It is replaced wholesale by the manager broadcasts and can be
	 * the very object the service holds.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio628739_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores dialog and refresh state from the bundle, and then either
	 * builds the list at once or hands loading to the list-manager service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio628739_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			// The controls layout is inflated into the stub here; if inflation gives back nothing,
			// the stub is hidden.
			controlStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// being given one here.
			controlStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlStub.inflate();
			if (inflatedControls == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if nothing has cached them yet, because
		// updatePlayPauseButtons also fills these fields lazily.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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

		this.playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Changes to the list's contents do not resize the RecyclerView itself, which lets it skip
		// a full relayout on updates.
		this.playlistView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		// The label id is resolved only once per instance.
		if (this.appLabelId == -1) {
			this.appLabelId = AppInfo.getLabelId(this);
		}

		// Becomes true when the restored state shows the info dialog or had a metadata fetch in
		// flight; in that case the list is requested with a maximum age of 0 below, not a day.
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoRequested = true;
			}
			// The dialog texts are restored even when the dialog is not showing, so the next
			// showDialog still has them.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title view is refilled from the saved status text before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated screen does not read the request again, so a track it started is not restarted.
		Intent parentIntent = getIntent();
		if (parentIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
			parentIntent.getBooleanExtra("fromNotification", false);
		}

		// Any autoplay from an earlier pass is dropped; only autoPlayTrack from the intent can
		// start playback now.
		pendingAutoPlay = false;

		// While the manager is already loading or expanding, no new load is sent; its result
		// broadcast fills the list later.
		boolean isLoadingOrExpanding = Audio628739_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628739_track_types, R.array.Audio628739_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 0 is used when track info is involved; otherwise 24 × 60 × 60 × 1000 =
				// 86,400,000 ms, one day, is passed as the list's maximum age.
				long maxAgeInMilliseconds = 0;
				if (!showingTrackInfo && !trackInfoRequested) {
					maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeInMilliseconds);
			} else {
				// A list that needs no expanding is built synchronously from the four resource
				// arrays under the path "Audio628739/playlist_2", with the stored modes applied.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio628739/playlist_2";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio628739_track_files, R.array.Audio628739_track_titles, R.array.Audio628739_track_descriptions, R.array.Audio628739_track_types);
				playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistBuilder.playbackOrder = resolvePlaybackOrder();
				playlistBuilder.repeatMode = resolveRepeatMode();
				playlistBuilder.activityClassName = this.getClass().getName();
				this.playlist = playlistBuilder.build();
				updatePlaylistView();
			}
		} else {
			// On recreation these flags were already restored from the bundle, so they are
			// recomputed only on first creation.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio628739_track_types, R.array.Audio628739_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the spinner again if an expansion is still running, for example after a
			// rotation.
			if (Audio628739_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to read the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With -1 the main colour comes from the toolbar theme's primary text colour; any other value
	 * is used as given. If the theme attribute resolves to 0, themeColor keeps its previous value.
	 * Transport controls and time texts get themeColor, while the shuffle and repeat indicators
	 * get secondaryColor, so an active mode can be shown by switching them to themeColor.
	 */
	private void applyThemeColors(int themeToolbarColor) {
		if (themeToolbarColor == -1) {
			int toolbarThemeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
			}
		} else {
			this.themeColor = themeToolbarColor;
		}

		// Assume that theme color is fine
		this.secondaryColor = this.themeColor;

		// The secondary colour is derived from the toolbar theme, with themeColor passed in; with
		// no toolbar theme it stays equal to themeColor.
		int toolbarThemeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId), this.themeColor);
		}

		ImageView v;
		v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.themeColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.themeColor);
		}
	}

	/**
	 * -1 means no primary colour was found, so the controls background is left alone, but the
	 * content colour is still applied to the icons and texts.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
		if (primaryColor != -1) {
			this.toolbarSwatchColor = primaryColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyThemeColors(contentColor);
	}

	/**
	 * Builds the analytics event name by lower-casing "Audio" and appending "_event", giving
	 * "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player and registers the three local receivers, each only if not already done, so
	 * a start that follows a stop never registers twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindingInProgress) {
			this.bindingInProgress = true;
			// The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent serviceIntent = new Intent("com.mivorio.dev794332.app1074802.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			// The player receiver listens for state, now-playing text, position, track-change and
			// error broadcasts from the service.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1074802.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1074802.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1074802.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app1074802.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app1074802.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			// The manager receiver covers the loaded, not-loaded, saved, expanded and error
			// results of load, save and expand requests.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Draws the idle state until onServiceConnected redraws with real values.
		updatePlayerControls();
	}

	/**
	 * Only expandable lists react here: an EXPANDED status starts a new expansion, while SAVED
	 * reloads the list with a maximum age of 86,400,000 ms, one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio628739_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Stores the list's scroll position and play state before the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlayerState();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the player even if binding has not finished, unregisters all receivers
	 * and forgets the title and seek-bar views so they are looked up again on the next start.
	 */
	@Override
	public void onStop() {

		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio628739_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (this.serviceBound || this.bindingInProgress) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindingInProgress = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// With trackTitleView null, the next updatePlayerControls rewrites the title from the
		// service.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Cancelling the fetch keeps its callback from posting dialogs to a dead activity; the item
	 * has already been written to the bundle by onSaveInstanceState, so a recreated screen can
	 * still resume it.
	 */
	@Override
	public void onDestroy() {

		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog texts, the fetch in progress and the refresh flags; the scroll offset is
	 * saved only while the info dialog is showing, and otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes an empty list with the screen's path and modes as the manager's current list, then
	 * asks the manager to expand it from the four resource arrays and to save the result to
	 * "Audio628739_playlist.json". The PLAYLIST_EXPANDED broadcast brings the result back and
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio628739_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio628739/playlist_2";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.playbackOrder = resolvePlaybackOrder();
		playlistBuilder.repeatMode = resolveRepeatMode();
		playlistBuilder.activityClassName = this.getClass().getName();
		Playlist emptyPlaylist = playlistBuilder.build();
		Audio628739_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

		expandIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628739_track_files);
		expandIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628739_track_titles);
		expandIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628739_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628739_track_types);

		expandIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628739_playlist.json");
		expandIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the list into it, then scrolls to the
	 * stored row. If the service is still missing, autoPlayTrack and pendingAutoPlay are left for
	 * onServiceConnected to act on.
	 */
	private void updatePlaylistView() {
		if (this.playlistView == null) {
			return;
		}

		if (this.playlistView.getAdapter() == null) {
			// The activity is passed three times, as context, track-click listener and
			// context-menu listener.
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio628739);
			this.playlistView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null) {
			// Autoplay happens only when the service is stopped, or paused on a different list. A
			// paused player on this list is left paused. autoPlayTrack is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
	 * are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list's current index even when nothing can be played, so the selection still
	 * changes. It then gives the service this list with start position 0 and continue-playback
	 * off, and starts the play action with the track index through startService so playback
	 * continues after unbinding. If the adapter has no item at that position or the service is
	 * absent, it stops after moving the index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item;
		item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setContinuePlayback(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", position);

		startService(intent);

		// Clearing the cached title view makes updatePlayerControls take the new now-playing text.
		this.trackTitleView = null;

		// If the service is not bound, the play intent is reused to bind it, and
		// onServiceConnected then refreshes the controls.
		if (!serviceBound) {
			bindingInProgress = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		} else {
			updatePlayerControls();
		}
	}

	/**
	 * The mode preferences live in a named private file, apart from the activity preferences used
	 * for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev794332.app1074802.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the list and the icon, then stores its enum name
	 * under REPEAT_MODE with a synchronous commit; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the order on the local list and on the service's list. With shuffle, the local list is
	 * reshuffled, and the service's list is reshuffled only when hasSameOrder says it differs from
	 * the local list, or when there is no local list at all. The choice is stored under
	 * PLAYLIST_MODE.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist listToShuffle = null;
		if (audioService != null) {
			listToShuffle = audioService.getPlaylist();
		}
		if (listToShuffle != null) {
			listToShuffle.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				if (playlist != null) {
					if (!listToShuffle.hasSameOrder(playlist)) {
						listToShuffle.shuffle();
					}
				}
				else {
					listToShuffle.shuffle();
				}
			}
		}

		updateShuffleIcon(playbackOrder);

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
	 * Reads the stored mode first. Since that lookup defaults to OFF when nothing is stored, the
	 * list and service values and the final OFF are reached only when getAppPreferences returns
	 * null.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = savedRepeatMode();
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
	 * Same rule as resolveRepeatMode: the stored value, which defaults to SEQUENTIAL, wins
	 * whenever the preferences are available.
	 */
	private Playlist.PlaybackOrder resolvePlaybackOrder() {
		Playlist.PlaybackOrder playbackOrder = savedPlaybackOrder();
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

	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		// Enum.valueOf throws IllegalArgumentException if the stored string is not an exact
		// RepeatMode name.
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.PlaybackOrder savedPlaybackOrder() {
		SharedPreferences prefs = getAppPreferences();
		// Enum.valueOf throws IllegalArgumentException if the stored string is not an exact
		// PlaybackOrder name.
		return (prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null);
	}

	/**
	 * Uses the activity's own preference file, not the one from getAppPreferences, so listIndex
	 * lives apart from the mode settings.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With nothing stored, the list scrolls to position 0, the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Writes the first fully visible row, plus the list's play state name and current index, to
	 * the activity's own preferences.
	 */
	private void savePlayerState() {
		if (this.layoutManager == null) {
			return;
		}

		int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION comes back when no row is completely visible, for example with an empty list
		// or a row taller than the screen; 0 is stored instead.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString("state", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The share item is pinned to the action bar with its icon or removed, and the refresh item is
	 * kept only when needRefreshAction is set; a spinner requested before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping a reference to the refresh item lets startRefreshSpinner swap in the progress
		// layout later.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu radio entries that match the resolved modes; any order other than
	 * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem mi;
		SubMenu sm;

		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.PlaybackOrder playingOrder = resolvePlaybackOrder();
				int menuItem;
				if (playingOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
					menuItem = R.id.shuffle_mode_off;
				} else {
					menuItem = R.id.shuffle_mode_on;
				}
				mi = sm.findItem(menuItem);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode currentMode = resolveRepeatMode();
				int menuItem;
				switch (currentMode) {
					case OFF:
						menuItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;
					default:
						menuItem = R.id.repeat_mode_off;
						break;
				}
				mi = sm.findItem(menuItem);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for the items it handles. The shuffle entries leave handled false, so they are
	 * also passed to the superclass, and the repeat entries count as handled only when a list
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Builds the share text from the service's now-playing text, ignoring the "no track"
			// string, plus the URL of a remote current item, separated by a space. Without a
			// service track it describes the list's current item; if the text is still empty it
			// names the app label.
			case R.id.share: {
				String toShare = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						toShare = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isRemote()) {
							if (toShare.length() > 0) {
								toShare += " ";
							}
							toShare += item1.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					toShare = getListeningToText(playlist.getCurrentItem());
				}
				if (toShare.length() == 0) {
					toShare = getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(intent);
				handled = true;
				break;
			}
			// The stop request goes through startService to the service's own stop action, so it
			// is delivered even if the binding drops.
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service and a list both exist and isSamePlaylist matches the service's list
	 * against this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Each entry uses the action as its group and the track position as its item id, which is how
	 * onContextItemSelected gets back both values; nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist == null) {
			return;
		}

		if (this.playlist.isValidIndex(position)) {
			AudioItem item1 = this.playlist.getItem(position);
			if (item1 != null) {
				menu.setHeaderTitle(item1.title);
				menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report a phone type.
			if (this.ringtoneAllowed) {
				if (isPhoneCapable()) {
					menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationAllowed) {
				menu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and reads the track index from the item id; an id of -1 and any
	 * unknown group go to the superclass. All handled groups return true, even when their checks
	 * let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// System sound changes need write-settings access first; requestSettingsPermission
			// records the request and resumes it from onActivityResult.
			case MENU_ID_RINGTONE:
				if (this.ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_ID_RINGTONE, index);
					} else {
						requestSettingsPermission(MENU_ID_RINGTONE, index);
					}
				}
				break;
			case MENU_ID_NOTIFICATION:
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_ID_NOTIFICATION, index);
					} else {
						requestSettingsPermission(MENU_ID_NOTIFICATION, index);
					}
				}
				break;
			case MENU_ID_ALARM:
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_ID_ALARM, index);
					} else {
						requestSettingsPermission(MENU_ID_ALARM, index);
					}
				}
				break;
			// Shares text for the chosen track, with a toast if the list or item is missing.
			case MENU_ID_SHARE:
				if (shareAllowed)
				{
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem item1 = this.playlist.getItem(index);
						if (item1 != null) {
							String toShare = getListeningToText(item1);
							if (toShare.length() == 0) {
								toShare = getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Remembers the track and opens the progress dialog; onPrepareDialog then starts the
			// matching metadata fetch.
			case MENU_ID_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(index);
					if (item1 != null) {
						pendingItem = item1;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Only remote, non-live tracks qualify. A PLAY request for this track and list is
			// wrapped in a PendingIntent, together with a second PendingIntent that reloads the
			// saved list, and both go to the cache service alongside the URL to download.
			case MENU_ID_CACHE_PLAY: {
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(index);
					if (item1 != null && item1.isRemote() && !item1.trackType.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// with flags 0 an intent equal to an earlier one under the same request
						// code would give back the earlier PendingIntent with its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String itemTitle = item1.title;

						Intent intent = new Intent("com.mivorio.dev794332.app1074802.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_MANAGER_PREFIX", Audio628739_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev794332.app1074802.extra.TITLE", itemTitle);
						}
						Intent serviceIntent = Audio628739_PlaylistManager.createLoadIntent(this, "Audio628739_playlist.json");
						intent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							if (cacheService != null) {
								cacheService.queueDownload(item1.url, false, true, pendingIntent);
							} else {
								// Without a bound cache service, the download is requested by
								// intent with AUTOPLAY true and the play PendingIntent attached.
								Intent downloadIntent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", item1.url);
								downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			// Same remote, non-live check as the cache-play case, but the download is requested
			// without playback.
			case MENU_ID_CACHE_DOWNLOAD: {
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(index);
					if (item1 != null && item1.isRemote() && !item1.trackType.isLive()) {
						if (cacheService != null) {
							cacheService.downloadFile(item1.url);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", item1.url);
							downloadIntent.putExtra("com.mivorio.dev794332.app1074802.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case MENU_ID_CACHE_CANCEL: {
				if (this.playlist != null && cacheService != null) {
					AudioItem item1 = this.playlist.getItem(index);
					if (item1 != null) {
						cacheService.cancelDownload(item1.url);
					}
				}
				break;
			}
			case MENU_ID_PLAY: {
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_ID_PLAY_SELECTED: {
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service is playing this list and the chosen row is
			// its current track.
			case MENU_ID_PAUSE: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case MENU_ID_STOP: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// For the current track of a list the service is playing, it seeks to 0 and resets the
			// stored cache position; for any other track only the cache position is reset. The
			// rows redraw only if one of these happened.
			case MENU_ID_RESTART: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemIndex(playlist.fileNameAt(index), 0);
						}
						handled = true;
					}
					else if (cacheService != null) {
						cacheService.setItemIndex(playlist.fileNameAt(index), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter a = this.playlistView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_ID_CACHE_DELETE: {
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(index);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteCacheFile(item1.url);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev794332.app1074802.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev794332.app1074802.extra.FROM_URI", item1.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Context-menu group ids; the three permission request codes below reuse the values 1 to 3, so
	 * a menu group passed as the request code lands on the matching case in
	 * onRequestPermissionsResult.
	 */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION = 2;
	private static final int MENU_ID_ALARM = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;
	private static final int MENU_ID_CACHE_PLAY = 11;
	private static final int MENU_ID_CACHE_DOWNLOAD = 12;
	private static final int MENU_ID_CACHE_CANCEL = 13;
	private static final int MENU_ID_PLAY = 14;
	private static final int MENU_ID_PLAY_SELECTED = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_RESTART = 18;
	private static final int MENU_ID_CACHE_DELETE = 19;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code used for the system write-settings screen, separate from the permission codes 1
	 * to 3.
	 */
	private static final int SYSTEM_WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Ids for managed dialogs, a namespace separate from the menu ids even though the values
	 * overlap.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Records the menu group and track index before any permission check, so the dialog, the
	 * system settings screen and the permission callback can all resume the same request.
	 * pendingTrackIndex holds the track index, not a RingtoneManager type. Both fields
	 * go back to -1 once the request finishes or is abandoned.
	 */
	private void setRingtoneWithPermission(int menuGroup, int index) {
		this.pendingRequestCode = menuGroup;
		this.pendingTrackIndex = index;

		// With storage permission already granted, the sound is set at once and the pending fields
		// go back to -1.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (menuGroup) {
				case MENU_ID_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ID_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ID_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

		else {
			// When Android asks for a rationale, a dialog explains first; its OK button requests
			// the permission with pendingRequestCode, while cancel or any other button clears the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio628739.this.pendingRequestCode = -1;
								Audio628739.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio628739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio628739.this.pendingRequestCode);
								break;
							default:
								Audio628739.this.pendingRequestCode = -1;
								Audio628739.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio628739.this.pendingRequestCode = -1;
						Audio628739.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// Without a rationale, the permission is requested directly, with the menu group
				// as the request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
			}
		}
	}

	/**
	 * One click listener serves both buttons, so each caller tells them apart by the `which`
	 * argument; cancelling the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * An empty grantResults array, as when the request is interrupted, leaves the sound unset. The
	 * pending fields are cleared after any request code, including ones passed on to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Records the request and explains why write-settings access is needed; OK opens the system
	 * settings page for this package, and the request is kept until onActivityResult sees code 50.
	 */
	private void requestSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio628739.this.pendingRequestCode = -1;
						Audio628739.this.pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app1074802"));
						startActivityForResult(intent, SYSTEM_WRITE_SETTINGS_REQUEST_CODE);
						break;
					default:
						Audio628739.this.pendingRequestCode = -1;
						Audio628739.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio628739.this.pendingRequestCode = -1;
				Audio628739.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) the settings permission is granted at install, so the check passes; from
	 * API 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Called from a fetch callback. It clears the fetch fields and posts the dialog work to the
	 * main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item1, final Track track) {
		pendingTask = null;
		pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String lineSeparator = System.getProperty("line.separator");
					// Track.empty() is compared by reference, so only that exact object or null
					// count as "no metadata"; then the dialog shows just the item title and no
					// stream section.
					if (track == null || track == Track.empty()) {
						Audio628739.this.trackInfoTitle = item1.title;
						Audio628739.this.trackInfoShoutcast = "";
					} else {
						// A song title is added under the item title after two line separators,
						// for example "Radio" and "Tune" become "Radio", a blank line, then
						// "Tune".
						if (track.getSongTitle().length() > 0) {
							Audio628739.this.trackInfoTitle = item1.title + lineSeparator + lineSeparator + track.getSongTitle();
						} else {
							Audio628739.this.trackInfoTitle = item1.title;
						}
						// The stream section lists online or offline status, current and unique
						// listeners, peak and maximum listeners, and bitrate, one per line.
						Audio628739.this.trackInfoShoutcast =
								getString(track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, track.bitrate)
						;
					}
					// Artist, album and year are cleared, which hides their rows in
					// onPrepareDialog.
					Audio628739.this.trackInfoArtist = "";
					Audio628739.this.trackInfoAlbum = "";
					Audio628739.this.trackInfoYear = "";
					Audio628739.this.trackInfoDescription = item1.description;
					Audio628739.this.trackInfoScrollY = 0;
					Audio628739.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item1.url);
				}
			});
		}
	}

	/**
	 * Returns false for a null URL and otherwise true unless the URL equals the last stream whose
	 * fetch failed.
	 */
	private boolean isNewHtml(String url) {
		if (url == null) {
			return false;
		}
		return !(url.equals(lastBadHtml));
	}

	/**
	 * Managed dialogs: the info dialog inflates a fresh layout and keeps it in trackInfoView for
	 * onPrepareDialog, and the progress dialog, when cancelled, stops any running fetch and
	 * removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(this.trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio628739.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio628739.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Removal happens only when a task exists; a cancel with no task leaves
						// the dialog to Android's own cancel handling.
						if (Audio628739.this.pendingTask != null) {
							Audio628739.this.pendingTask.cancel(true);
							Audio628739.this.pendingTask = null;
							Audio628739.this.pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing. For the info dialog it fills the sections; for the progress dialog
	 * it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView v;
		View heading;
		View line;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Skipped unless the dialog is meant to be visible and its layout exists.
				if (!this.showingTrackInfo) {
					break;
				}
				if (this.trackInfoView == null) {
					break;
				}
				v = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					// A null or empty title shows the "no title" string.
					if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
						v.setText(getString(R.string.track_has_no_title));
					} else {
						v.setText(this.trackInfoTitle);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				v = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section hides its heading, divider and text together when its
				// value is null or empty, and shows all three otherwise.
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(this.trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				v = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(this.trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				v = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(this.trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				v = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(this.trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				v = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						v.setText(this.trackInfoDescription);
						v.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied after layout by posting it; this
						// happens only when there is a description to show.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {

				final AudioItem item1 = this.pendingItem;
				// With no item to fetch, removal is posted rather than done during preparation,
				// which closes the dialog just after it appears.
				if (item1 == null) {
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							public final void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
					break;
				}
				if (item1.trackType.isLive()) {
					// A stream whose last fetch failed is not fetched again, and the dialog opens
					// with no stream data.
					if (!isNewHtml(item1.url)) {
						showTrackInfo(item1, Track.empty());
						break;
					}

					this.pendingItem = item1;
					StreamMetadataTask task = new StreamMetadataTask(new ShoutcastCallback() {
						public final void onMetadata(String url, Track track) {
							pendingTask = null;
							if (track == null || track == Track.empty()) {
								// Records a failed stream URL so isNewHtml skips it next time.
								Audio628739.this.lastBadHtml = url;
							}
							showTrackInfo(item1, track);
						}
					});
					// The task is stored before it executes, so cancelling the progress dialog can
					// stop it.
					this.pendingTask = task;
					task.execute(new String[]{item1.url});
				}

				else {
					this.pendingItem = item1;
					FileMetadataCallback callback = new FileMetadataCallback() {
						// The result is posted to the main-thread handler before any dialog is
						// touched, whichever thread calls back; a null result opens the dialog
						// with the "no track" title and every other field blank.
						public final void onMetadata(String url, final AudioMetadata audioMetadata) {
							pendingTask = null;
							pendingItem = null;
							if (audioMetadata == null) {
								if (Audio628739.this.handler != null) {
									Audio628739.this.handler.post(new Runnable() {
										public final void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											Audio628739.this.trackInfoTitle = getString(R.string.no_track);
											Audio628739.this.trackInfoAlbum = "";
											Audio628739.this.trackInfoArtist = "";
											Audio628739.this.trackInfoYear = "";
											Audio628739.this.trackInfoShoutcast = "";
											Audio628739.this.trackInfoDescription = "";
											Audio628739.this.trackInfoScrollY = 0;
											Audio628739.this.showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							} else {
								if (Audio628739.this.handler != null) {
									Audio628739.this.handler.post(new Runnable() {
										public final void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											if (audioMetadata.title == null || audioMetadata.title.length() == 0) {
												Audio628739.this.trackInfoTitle = getString(R.string.track_has_no_title);
											} else {
												Audio628739.this.trackInfoTitle = audioMetadata.title;
											}
											Audio628739.this.trackInfoAlbum = audioMetadata.album;
											Audio628739.this.trackInfoArtist = audioMetadata.artist;
											// Years of length 4, 7 or 10 are kept, for example
											// "1999", "1999-05" or "1999-05-21"; any other
											// non-empty value, such as "99", is replaced by the
											// item's own year.
											if (audioMetadata.year == null || audioMetadata.year.length() == 0) {
												Audio628739.this.trackInfoYear = "";
											} else if (audioMetadata.year.length() == 4 || audioMetadata.year.length() == 7 || audioMetadata.year.length() == 10) {
												Audio628739.this.trackInfoYear = audioMetadata.year;
											} else {
												Audio628739.this.trackInfoYear = item1.year;
											}
											Audio628739.this.trackInfoShoutcast = "";
											Audio628739.this.trackInfoDescription = item1.description;
											Audio628739.this.trackInfoScrollY = 0;
											Audio628739.this.showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
					};

					// Asset tracks are read through an AssetFileDescriptor and all other tracks by
					// URL, and both report to the same callback.
					if (item1.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						this.pendingTask = assetTask;
						try {
							String path = item1.url;
							// A list still loading after recreation has this screen's path as its folder.
							String folder = this.playlist != null ? this.playlist.folder : "Audio628739/playlist_2";
							// A non-empty folder is put in front of the item's URL, for example
							// "Audio628739/playlist_2" and "a.mp3" give
							// "Audio628739/playlist_2/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public final void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										Toast.makeText(Audio628739.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						this.pendingTask = fileTask;
						fileTask.execute(new String[]{item1.url});
					}
				}
				break;
			}
		}
	}

	/**
	 * On return from the write-settings screen, a granted and still pending request is retried
	 * through setRingtoneWithPermission, which next checks storage permission; a refusal clears
	 * the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SYSTEM_WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone; a missing telephony service is treated as
	 * phone-capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks, in order, mounted storage, a list, a valid item, a non-live track and, for
	 * ringtones, phone support, showing a toast and returning at the first failure; the actual
	 * change is made by SetRingtoneService from the item, the list folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item1 = null;
		if (this.playlist.isValidIndex(index)) {
			item1 = this.playlist.getItem(index);
		}
		if (item1 == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item1.trackType.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.AUDIO_ITEM", item1);
		intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED, so read-only media
	 * fails.
	 */
	private static boolean isStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Formats the listening_to string around a description of the item. A titled item gives its
	 * title, then any of artist, album and year in brackets separated by commas, then its URL if
	 * it is remote. An untitled item gives only its URL, and a null item gives an empty
	 * description. For example title "Song", artist "A", no album and year "2001" give "Song (A,
	 * 2001)".
	 */
	private String getListeningToText(AudioItem item) {
		String stuffToShare = "";

		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.url;
				if (url != null && url.length() > 0) {
					stuffToShare = item.url;
				}
			} else {
				String str = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					str += " (";
					if (hasArtist) {
						str += artist;
						if (hasAlbum) {
							str += ", " + album;
						}
						if (hasYear) {
							str += ", " + year;
						}
					} else if (hasAlbum) {
						str += album;
						if (hasYear) {
							str += ", " + year;
						}
					} else if (hasYear) {
						str += year;
					}
					str += ")";
				}

				if (item.isRemote()) {
					if (str.length() > 0) {
						str += " ";
					}
					str += item.url;
				}
				stuffToShare = str;
			}
		}

		return getString(R.string.listening_to, stuffToShare);
	}

	/**
	 * Handles every control button. Play starts the service at the list's current index, or at 0
	 * with no list; prev and next are sent to the service only when it plays this list, and
	 * otherwise just move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Unlike playTrackAt, this path leaves the continue-playback setting as it was and
				// does not bind the service.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev794332.app1074802.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter a = this.playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AddReason.MANUAL);
				RecyclerView.Adapter a = this.playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, then back to OFF, each with a toast.
			if (resolvePlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev794332.app1074802.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev794332.app1074802.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list replaces this screen's list, gets
	 * the stored modes and is reconciled with the service. A list that could not be loaded is
	 * expanded instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should receive the new list is decided before the list field
				// is replaced, because the service has no list or the same one as the current
				// field.
				boolean playingThis = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are resolved before the list is swapped, so the new list takes them
				// instead of its own stored values.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaybackOrder playbackOrder = resolvePlaybackOrder();

				Playlist playlistCopy = Audio628739_PlaylistManager.getCurrentPlaylist();
				if (playlistCopy != null) {
					playlist = playlistCopy;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					mergeLoadedPlaylist(playlist);

					updatePlaylistView();
					updateShuffleIcon(resolvePlaybackOrder());
					updateRepeatIcon(resolveRepeatMode());
					// The loaded list is saved back through the manager; the expanded branch skips
					// this because its request already asked for saving.
					savePlaylist();

					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlayerState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThis = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaybackOrder playbackOrder = resolvePlaybackOrder();

				Playlist playlistCopy = Audio628739_PlaylistManager.getCurrentPlaylist();
				if (playlistCopy != null) {
					playlist = playlistCopy;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					mergeLoadedPlaylist(playlist);

					updatePlaylistView();
					updateShuffleIcon(resolvePlaybackOrder());
					updateRepeatIcon(resolveRepeatMode());

					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops after expansion whether or not a list came back.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
					// name; only an expansion error ends the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}

		/**
		 * Called after the caller has set playlist to loadedPlaylist. If the service's list is not
		 * identical, it must still be the same playlist, or nothing is handed over. The current
		 * index is kept when it still points at the service's current item; otherwise the item is
		 * searched in the loaded list, first as an item and then by URL, with -1 when the service
		 * has no current item. For example, a stale index makes the search find the item at 5, and
		 * the loaded list gets index 5.
		 */
		private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
			if (audioService == null) {
				return;
			}
			if (loadedPlaylist == null) {
				return;
			}

			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isDebugEnabled();
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem == null) {
							currentIndex = -1;
						} else {
							int i = loadedPlaylist.indexOf(currentItem);
							if (i != -1) {
								currentIndex = i;
							} else {
								currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The loaded list takes on the player's state, so rows show playing or paused
				// correctly.
				loadedPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Before the menu exists, the request is only remembered, and onCreateOptionsMenu starts the
	 * spinner once the refresh item is found.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop forgets it, and without one nothing
	 * is updated. When the service does not play this list, every control returns to the idle
	 * "0:00" and "no track" state.
	 */
	private void updatePlayerControls() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingThisPlaylist()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		this.seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			this.seekBar.setMax(audioService.getDuration());
			// The title is refreshed only when the view was forgotten or the status still shows
			// nothing real, so a title set from a broadcast is not overwritten.
			if (this.trackTitleView == null || (this.statusText == null || this.statusText.equals(getString(R.string.no_track)))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1) {
				this.seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				this.seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			// The one-second updater runs only while the service is playing.
			if (audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000);
			}
		} else {
			this.seekBar.setProgress(0);
		}
		// The listener is installed again on each call. A user drag seeks only while this list is
		// playing, but the time text follows the thumb in either case.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load "Audio628739_playlist.json", passing the maximum age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.action.LOAD", null, this, Audio628739_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628739_playlist.json");
		loadIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadIntent);
	}

	/**
	 * The list is published to the manager before the SAVE request is sent, so the service finds
	 * it when it handles the intent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev794332.app1074802.Audio628739.PlaylistManager.action.SAVE", null, this, Audio628739_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", "Audio628739_playlist.json");
		Audio628739_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The pause button shows only when asked for and the service is playing this list; exactly one
	 * of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		showPause = (showPause && isPlayingThisPlaylist());
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the theme colour; SEQUENTIAL and any
	 * other value reset the drawable with the dimmer secondary colour.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			switch (playbackOrder) {
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					b.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, and both active modes end tinted with the theme
	 * colour, while OFF uses the dimmer secondary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					iv.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and it is
	 * shown again.
	 */
	private void showToast(String message) {

		if (message == null || message.length() <= 0) {
			return;
		}

		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (this.toast == null) {
			return;
		}

		this.toast.setText(message);

		this.toast.show();
	}

	private void setTotalTime(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * The status text is recorded even when no title view exists, so the saved state and the "no
	 * track" comparisons still see it.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Stopping the blink restores visibility, because a tick may have left the time hidden;
	 * nothing happens until the time view has been looked up.
	 */
	private void stopBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reconciles the cache service's records for each track with the files on disk and with the
	 * player's current state, returning whether anything changed. The activity field must be
	 * assigned before execute, since doInBackground dereferences it at once.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Audio628739 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Without a list or a bound cache service the task reports no changes.
			if (this.activity.playlist == null || this.activity.cacheService == null) {
				return false;
			}

			boolean haveChanges = false;

			boolean cachingEnabled = CacheSettings.isCachingAllowed();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			if (this.activity.audioService != null) {
				boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				AudioItem currentAudioItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = this.activity.playlist.size();
				// The loop checks isCancelled at each step, so a cancel from onStop ends the scan
				// early.
				for (int i = 0; i < size && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String url = item.url;
					boolean current = item.isSameTrack(currentAudioItem);
					if (this.activity.cacheService.hasItem(url)) {
						CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
						// A downloaded but uncached entry is marked cached when caching is allowed
						// and its file exists; otherwise its state goes back to NONE.
						if (!cacheItem.cached) {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheExists = cachingEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
								if (cacheExists) {
									this.activity.cacheService.setItemCached(url, true);
								} else {
									this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								haveChanges = true;
							}
						} else {
							// A cached entry whose file is gone, or cached while caching is
							// disabled, is marked uncached.
							boolean cacheExists = cachingEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
							if (!cacheExists) {
								this.activity.cacheService.setItemCached(url, false);
								haveChanges = true;
							}
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// With auto-download on, a queued remote, non-live track is downloaded
						// now.
						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isRemote() && !item.trackType.isLive()) {
								this.activity.cacheService.downloadFile(item.url);
							}
						}
						else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// An entry still marked playing or streaming that is no longer the
							// service's current track on this list is set to STOPPED.
							if (!playingThisPlaylist || !current) {
								this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								haveChanges = true;
							}
						}
					}
					// The current track's entry follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused.
					if (playingThisPlaylist && current) {
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							}
							else {
								this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
							haveChanges = true;
						} else if (this.activity.audioService.isPaused()) {
							this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							haveChanges = true;
						}
					}
				}
			} else {
				// With no player, only the file checks above are run.
				int size = this.activity.playlist.size();
				for (int i = 0; i < size && !this.isCancelled(); ++i) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.url;
					if (!this.activity.cacheService.hasItem(url)) {
						continue;
					}
					CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
					if (!cacheItem.cached) {
						if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
							continue;
						}
						boolean cacheExists = cachingEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
								&& (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
						if (cacheExists) {
							this.activity.cacheService.setItemCached(url, true);
						} else {
							this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
						}
						haveChanges = true;
					} else {
						boolean cacheExists = cachingEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
								&& (new File(this.activity.cacheService.getItemPath(cacheItem.fileName))).exists();
						if (cacheExists) {
							continue;
						}
						this.activity.cacheService.setItemCached(url, false);
						haveChanges = true;
					}
				}
			}
			return haveChanges;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is unboxed from Boolean; the rows redraw only for an uncancelled run that
			// changed something.
			boolean haveChanges = (boolean) result;
			if (!this.isCancelled() && haveChanges && this.activity.playlistView != null) {
				RecyclerView.Adapter a = this.activity.playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Keeps the controls in step with the playback service. Broadcasts are ignored unless the
	 * service is playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev794332.app1074802.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev794332.app1074802.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws if the state extra is missing or not a known name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Paused: {
						Audio628739.this.updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// On stop, the seek bar and time are reset and the title is blanked, unless it
					// already reads "no track".
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						Audio628739.this.updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Audio628739.this.setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							Audio628739.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio628739.this.updatePlayPauseButtons(true);
						Audio628739.this.stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Playing redraws all controls, which also restarts the one-second updater.
					case Playing: {
						updatePlayerControls();
						Audio628739.this.updatePlayPauseButtons(true);
						Audio628739.this.stopBlink();
						break;
					}
				}
				// Rows are redrawn after every state change so the playing marker moves.
				RecyclerView.Adapter a = Audio628739.this.playlistView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app1074802.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates go to the seek bar only if it is currently looked up.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app1074802.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev794332.app1074802.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track"; while the player is stopped, other text is
				// blanked unless the title already shows "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				Audio628739.this.setTrackTitle(text);
			} else if ("com.mivorio.dev794332.app1074802.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev794332.app1074802.broadcast.ERROR".equals(action)) {
				// A player error message replaces the title.
				String error = intent.getStringExtra("com.mivorio.dev794332.app1074802.extra.ERROR_MESSAGE");
				if (error != null) {
					Audio628739.this.setTrackTitle(error);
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
