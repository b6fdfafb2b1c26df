package com.mivorio.dev794332.app1074802;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. It is bound by the screens and driven by their intents (play a track of
 * its playlist, pause, stop, next, previous); it plays with a MediaPlayer, moves on at the end of a
 * track under the playlist's repeat and shuffle modes, and reports by local broadcasts. The
 * playlist managers hand it the playlists they load and expand, from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev794332.app1074802.";
	private static final String ACTION = PREFIX + "audio.action.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "broadcast.";

	/**
	 * The freshly loaded playlists, by id, so a play request naming a playlist id can find its list.
	 */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

	static void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null) {
			synchronized (loadedPlaylists) {
				loadedPlaylists.put(playlist.id, playlist);
			}
		}
	}

	/**
	 * Called with the list as it was before expanding; the expanded one replaces it, so the old one
	 * is dropped.
	 */
	static void onPlaylistExpanded(Playlist oldPlaylist) {
		if (oldPlaylist != null) {
			synchronized (loadedPlaylists) {
				loadedPlaylists.remove(oldPlaylist.id);
			}
		}
	}

	static Playlist findPlaylist(String id) {
		synchronized (loadedPlaylists) {
			return loadedPlaylists.get(id);
		}
	}

	/** Where the next track that is prepared starts, in ms; used once. */
	public int startPosition;
	/** Whether a play request for the track the player is paused on resumes it; used once. */
	private boolean continuePlayback = true;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	/** Waits for the playlist of a play request to be loaded. */
	private BroadcastReceiver loadReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action) || (ACTION + "START").equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			move(playlist == null ? -1 : playlist.next(Playlist.AddReason.MANUAL));
		} else if (getPreviousAction().equals(action)) {
			move(playlist == null ? -1 : playlist.previous());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		stopWaiting();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	// The service and the screen share this very object, so its current index and state follow playback
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public PlayerState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	// A track is prepared, so its duration and position mean something
	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	// Playing from the network rather than from the app's assets
	public boolean isStreaming() {
		return hasTrack() && currentItem.isRemote();
	}

	// In ms; -1 when unknown
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist == null ? Playlist.PlaybackOrder.SEQUENTIAL : playlist.playbackOrder;
	}

	/**
	 * Plays TRACK_INDEX of the playlist. A request naming another playlist (PLAYLIST_ID) takes it from
	 * the loaded ones, or first has it loaded by PLAYLIST_LOAD_INTENT and waits for the manager's
	 * broadcast (PLAYLIST_MANAGER_PREFIX).
	 */
	private void play(Intent intent) {
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist loaded = findPlaylist(id);
			if (loaded == null) {
				waitForPlaylist(intent);
				return;
			}
			setPlaylist(loaded);
		}
		// A playlist with no current track yet (-1) starts at its first
		int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
		if (state == PlayerState.Paused && continuePlayback && playlist != null && playlist.isCurrent(index)
				&& AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlayerState.Playing);
		} else if (playlist != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			prepare(playlist.getItem(index));
		} else {
			fail(getString(R.string.no_track));
		}
		continuePlayback = true;
	}

	private void waitForPlaylist(final Intent intent) {
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if (load == null || prefix == null) {
			fail(getString(R.string.no_track));
			return;
		}
		stopWaiting();
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				stopWaiting();
				if (broadcast.getAction().endsWith("PLAYLIST_LOADED") && findPlaylist(intent.getStringExtra(EXTRA + "PLAYLIST_ID")) != null) {
					play(intent);
				} else {
					fail(getString(R.string.no_track));
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			stopWaiting();
			fail(getString(R.string.no_track));
		}
	}

	private void stopWaiting() {
		if (loadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	// Plays the track the playlist's cursor has moved to; at an end of the list (-1) nothing changes
	private void move(int index) {
		if (index != -1) {
			prepare(playlist.getItem(index));
		}
	}

	private void prepare(AudioItem item) {
		release();
		currentItem = item;
		nowPlayingText = item.title == null || item.title.isEmpty() ? item.url : item.title;
		player = new MediaPlayer();
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor file = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
				try {
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				} finally {
					file.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(getString(R.string.error_playing, nowPlayingText));
			return;
		}
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		setState(PlayerState.Preparing);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlayerState.Playing);
	}

	// At the end of a track the playlist picks the next under its repeat mode and play order
	@Override
	public void onCompletion(MediaPlayer mp) {
		int next = playlist == null ? -1 : playlist.next(Playlist.AddReason.AUTOMATIC);
		if (next == -1) {
			stop();
		} else {
			move(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_playing, nowPlayingText));
		return true;
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		release();
		if (state != PlayerState.Stopped) {
			currentItem = null;
			nowPlayingText = "";
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
			setState(PlayerState.Stopped);
		}
		stopSelf();
	}

	// Stops, then reports the error, whose message the screens show as the title
	private void fail(String message) {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.state = state;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
