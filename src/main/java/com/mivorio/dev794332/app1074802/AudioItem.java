package com.mivorio.dev794332.app1074802;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. The url is an asset name (relative to the playlist's folder) for an
 * asset track, and an http(s) address for the other kinds.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of entry in a playlist's _track_types array. A podcast feed entry is expanded by
	 * the playlist builder into remote tracks and never ends up in a playlist itself.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE, PODCAST;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Reads a type name, case-insensitively; a blank or unknown one is inferred from the url.
		 */
		static TrackType parse(String name, String url) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return isHttp(url) ? REMOTE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public final String url;
	public final String title;
	public final String description;
	public final TrackType trackType;
	public String artist;
	public String album;
	public String year;

	AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isHttp(String url) {
		String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * An http(s) track: one that can be downloaded into the cache and whose address can be shared.
	 */
	public boolean isRemote() {
		return isHttp(url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return equals(other);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(url, other.url) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, title, description, trackType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
