package com.mivorio.dev794332.app1074802;

/**
 * Fills the same fields as a null trackInfo would, leaving artist, album and year empty.
 */
final class TrackInfoFallback
implements Runnable
{
	private final Audio628747 owner;
	private final AudioItem item;

	TrackInfoFallback(final Audio628747 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio628747.resetTrackInfo(owner);
		// Here updateTrackInfoState runs before the fields are filled and before showingInfo is
		// set.
		Audio628747.updateTrackInfoState(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio628747.refreshTrackInfoFields(owner);
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
