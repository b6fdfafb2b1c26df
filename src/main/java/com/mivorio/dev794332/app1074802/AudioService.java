package com.mivorio.dev794332.app1074802;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The playback service. The playlist managers hand it the playlists they load and expand, from
 * their worker threads.
 */
public class AudioService extends Service {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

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

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
