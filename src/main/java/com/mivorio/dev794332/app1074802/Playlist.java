package com.mivorio.dev794332.app1074802;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current index) and a play order. The rows keep their order;
 * shuffling changes only the order that next and previous follow.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaybackOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * Why the cursor moves on: a user's request, or the player reaching the end of a track.
	 */
	public enum AddReason {
		MANUAL, AUTOMATIC
	}

	/**
	 * Deterministic (the path the playlist was built with), so a list keeps its identity when it is
	 * expanded, saved and loaded again.
	 */
	public final String id;
	public final String name;
	/** The assets sub-folder of the asset tracks: the playlist's path. */
	public final String folder;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String activityClassName;
	public LoadMode loadMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** Row indexes in shuffled play order; followed while playbackOrder is SHUFFLE. */
	private int[] shuffleOrder;
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = name;
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		shuffleOrder = new int[items.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = i;
		}
	}

	/**
	 * True when one of the entries is a podcast feed, which the playlist manager fetches and expands.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(trackTypesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDebugEnabled() {
		return Log.isLoggable("Playlist", Log.DEBUG);
	}

	public boolean isIdentical(Object other) {
		return this == other;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String fileNameAt(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Takes a valid row index, or -1 for none; other values are ignored.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrent(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new random play order; the current track comes first in it, so the rest follow it.
	 */
	public void shuffle() {
		int[] order = new int[items.size()];
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < order.length; i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest, new Random());
		int at = 0;
		if (isValidIndex(currentIndex)) {
			order[at++] = currentIndex;
		}
		for (int index : rest) {
			order[at++] = index;
		}
		shuffleOrder = order;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && (other == this || Arrays.equals(playOrder(), other.playOrder()));
	}

	private int[] playOrder() {
		if (playbackOrder == PlaybackOrder.SHUFFLE) {
			return shuffleOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * Moves the cursor to the next track in play order and returns it, or returns -1 at the end of
	 * the list (the cursor stays). Under ONE_TRACK only a manual move leaves the current track; at the
	 * end only ALL_TRACKS wraps to the first.
	 */
	public int next(AddReason reason) {
		int[] order = playOrder();
		if (order.length == 0) {
			return -1;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AddReason.MANUAL && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int position = positionOf(order, currentIndex) + 1;
		if (position == order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	/**
	 * Moves the cursor to the previous track in play order and returns it, or returns -1 at the start
	 * (the cursor stays); ALL_TRACKS wraps to the last.
	 */
	public int previous() {
		int[] order = playOrder();
		if (order.length == 0) {
			return -1;
		}
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			position = 0;
		} else if (position == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = order.length - 1;
		} else {
			position--;
		}
		currentIndex = order[position];
		return currentIndex;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
	 * podcast feed entry is fetched (on the caller's thread) and each episode's enclosure becomes a
	 * remote track; cancel() stops it.
	 */
	public static class PlaylistBuilder {

		private enum BuildState {
			PENDING, RUNNING, DONE, FAILED
		}

		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

		/** The playlist's path, such as "Audio628742/playlist_4"; also its name, id and folder. */
		public String path;
		public LoadMode loadMode;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String description;
		public String author;
		public String imageUrl;
		public String link;

		private final String id;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile BuildState buildState = BuildState.PENDING;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			this.id = null;
			this.activityClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.path = name;
		}

		public boolean isPending() {
			return buildState == BuildState.PENDING;
		}

		public boolean isRunning() {
			return buildState == BuildState.RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Stops the build at its next step: a feed being fetched is dropped once it arrives (or its
		 * connection times out), and no further entries are read.
		 */
		public void cancel() {
			cancelled = true;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			return addTracks(context.getResources().getStringArray(filesResId),
					context.getResources().getStringArray(titlesResId),
					context.getResources().getStringArray(descriptionsResId),
					context.getResources().getStringArray(trackTypesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			buildState = BuildState.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i], files[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				buildState = BuildState.FAILED;
			}
			return this;
		}

		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
				}
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					// Tags keep their prefix, as in "itunes:author"
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(in, null);
					readFeed(parser);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Reads an RSS 2.0 feed: the channel's description, author (itunes:author), image and link
		 * fill the builder's fields, and every item with an enclosure becomes a remote track.
		 */
		private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			String channelTitle = null;
			boolean inItem = false;
			boolean inImage = false;
			String title = null, summary = null, by = null, date = null, enclosure = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
					event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(tag) && enclosure != null) {
						AudioItem item = new AudioItem(enclosure, title, summary, AudioItem.TrackType.REMOTE);
						item.artist = by != null ? by : author;
						item.album = channelTitle;
						Matcher year = YEAR.matcher(date == null ? "" : date);
						item.year = year.find() ? year.group(1) : null;
						items.add(item);
					}
					inItem = inItem && !"item".equals(tag);
					inImage = inImage && !"image".equals(tag);
				} else if (event == XmlPullParser.START_TAG) {
					if ("item".equals(tag)) {
						inItem = true;
						title = summary = by = date = enclosure = null;
					} else if ("image".equals(tag)) {
						inImage = true;
					} else if ("enclosure".equals(tag) && inItem) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if ("itunes:image".equals(tag) && !inItem) {
						imageUrl = parser.getAttributeValue(null, "href");
					} else if (inImage) {
						if ("url".equals(tag)) {
							imageUrl = parser.nextText().trim();
						}
					} else if (inItem) {
						if ("title".equals(tag)) {
							title = parser.nextText().trim();
						} else if ("description".equals(tag)) {
							summary = parser.nextText().trim();
						} else if ("itunes:author".equals(tag)) {
							by = parser.nextText().trim();
						} else if ("pubDate".equals(tag)) {
							date = parser.nextText().trim();
						}
					} else if ("title".equals(tag)) {
						channelTitle = parser.nextText().trim();
					} else if ("description".equals(tag)) {
						description = parser.nextText().trim();
					} else if ("itunes:author".equals(tag)) {
						author = parser.nextText().trim();
					} else if ("link".equals(tag)) {
						link = parser.nextText().trim();
					}
				}
			}
		}

		/**
		 * Returns the playlist, or null when a feed could not be read or the build was cancelled.
		 */
		public Playlist build() {
			if (cancelled || buildState == BuildState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(id != null ? id : path, path, items);
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.activityClassName = activityClassName;
			playlist.loadMode = loadMode;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;
			buildState = BuildState.DONE;
			return playlist;
		}
	}

	/**
	 * Reads and writes one playlist as JSON in the app's private files. A missing file raises
	 * FileNotFoundException; unreadable content leaves the loader failed; setting state to CANCELLED
	 * stops a read, or a write before it replaces the file.
	 */
	public static class PlaylistLoader {

		public enum PlaylistFileState {
			IDLE, READING, WRITING, FAILED, CANCELLED
		}

		public volatile PlaylistFileState state = PlaylistFileState.IDLE;
		/** When the file was written, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return state == PlaylistFileState.READING;
		}

		public boolean isWriting() {
			return state == PlaylistFileState.WRITING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == PlaylistFileState.FAILED;
		}

		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = PlaylistFileState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray rows = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					AudioItem item = new AudioItem(row.getString("url"), row.optString("title", null),
							row.optString("description", null),
							AudioItem.TrackType.valueOf(row.getString("trackType")));
					item.artist = row.optString("artist", null);
					item.album = row.optString("album", null);
					item.year = row.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), items);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.link = json.optString("link", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				if (json.has("loadMode")) {
					loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				}
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
				JSONArray order = json.getJSONArray("shuffleOrder");
				for (int i = 0; i < order.length() && order.length() == items.size(); i++) {
					loaded.shuffleOrder[i] = order.getInt(i);
				}
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				state = PlaylistFileState.FAILED;
				return;
			}
			if (!isCancelled()) {
				state = PlaylistFileState.IDLE;
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes to a temporary file and renames it over the old one, so a cancelled or failed write
		 * leaves the previous file whole.
		 */
		public void save(Context context, String filename) throws IOException {
			state = PlaylistFileState.WRITING;
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONArray rows = new JSONArray();
				for (AudioItem item : playlist.items) {
					rows.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONArray order = new JSONArray();
				for (int index : playlist.shuffleOrder) {
					order.put(index);
				}
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("link", playlist.link)
						.put("activityClassName", playlist.activityClassName)
						.put("loadMode", playlist.loadMode == null ? null : playlist.loadMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("playbackOrder", playlist.playbackOrder.name())
						.put("shuffleOrder", order).put("currentIndex", playlist.currentIndex)
						.put("items", rows).toString();
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException(e);
			}
			File target = context.getFileStreamPath(filename);
			File temporary = new File(target.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(temporary);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (isCancelled()) {
				temporary.delete();
				throw new InterruptedIOException("Saving " + filename + " was cancelled");
			}
			if (!temporary.renameTo(target)) {
				state = PlaylistFileState.FAILED;
				throw new IOException("Unable to write " + target);
			}
			state = PlaylistFileState.IDLE;
		}
	}
}
