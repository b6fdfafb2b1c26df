package com.mivorio.dev794332.app1074802;

/**
 * Shows the info dialog with only the item's title and description. All other fields are cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio628742 activity;

	final AudioItem item;

	ShowTrackInfoRunnable(Audio628742 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo(activity);
		// Unlike TrackInfoLoadedCallback, this calls prepare before the fields are set, and bind
		// afterwards.
		activity.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;

		// Set track info to just be the description and title.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
