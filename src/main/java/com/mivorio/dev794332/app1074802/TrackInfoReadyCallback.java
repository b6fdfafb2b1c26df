package com.mivorio.dev794332.app1074802;

/**
 * Fills the owner's info fields from trackInfo and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoReadyCallback
implements TrackInfoCallback
{
	// Store reference to selected AudioItem
	private final Audio628747 owner;
	private final AudioItem item;

	TrackInfoReadyCallback(final Audio628747 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The old fields are reset before new values are assigned, so nothing from the previous
		// track survives.
		owner.removeDialog(3);
		Audio628747.resetTrackInfo(owner);
		owner.infoTitle = item.title;

		// Get values from track info or default to empty if not known
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// Always cleared, whether or not trackInfo is null.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;

		Audio628747.refreshTrackInfoFields(owner);

		owner.showingInfo = true;
		Audio628747.updateTrackInfoState(owner);
		owner.showDialog(2);
	}
}
