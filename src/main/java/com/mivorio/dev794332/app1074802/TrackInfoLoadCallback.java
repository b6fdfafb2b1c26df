package com.mivorio.dev794332.app1074802;

final class TrackInfoLoadCallback
		implements
		TrackInfoCallback
{
	final AudioItem item;
	final Audio628741 owner;

	TrackInfoLoadCallback(Audio628741 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo mediainfo)
	{
		// Dialog 3: track info progress
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();

		owner.trackTitle = item.title;

		if (mediainfo != null)
		{
			owner.trackArtist = mediainfo.artist;
			owner.trackAlbum = mediainfo.album;
			owner.trackYear = mediainfo.year;
		}
		else
		{
			// Without info, these fields are cleared so values from an earlier track are not
			// shown.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();
		// Dialog 2: track info
		owner.showDialog(2);
	}
}
