package com.mivorio.dev794332.app1074802;

/**
 * Shows the info dialog once track info arrives. It also works when info is null, in which case
 * only the title and description are filled in.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio628742 activity;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio628742 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Reset before filling, so values from an earlier track never carry over.
		activity.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings rather than null, matching what ShowTrackInfoRunnable sets.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
