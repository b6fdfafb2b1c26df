package com.mivorio.dev794332.app1074802;

final class Audio628743$18 implements Runnable {
	final Audio628743 owner;
	final AudioItem item;

	Audio628743$18(Audio628743 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio628743.access$4500(owner);
		// Called before the fields are set, unlike in Audio628743$17.
		Audio628743.access$4700(owner);
		// Same as Audio628743$17 without track info: only title and description are kept.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio628743.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
