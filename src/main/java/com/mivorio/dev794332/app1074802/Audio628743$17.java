package com.mivorio.dev794332.app1074802;

final class Audio628743$17 implements TrackInfoCallback {
	final Audio628743 owner;
	final AudioItem item;

	Audio628743$17(Audio628743 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio628743.access$4500(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared in this path.
		owner.trackInfoShoutcast = "";
		// Title and description come from the item, not from trackInfo.
		owner.trackInfoDescription = item.description;
		Audio628743.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio628743.access$4700(owner);
		owner.showDialog(2);
	}
}
