package com.mivorio.dev794332.app1074802;

final class ShowTrackInfoRunnable
		implements
		Runnable
{
	final AudioItem item;
	final Audio628741 owner;

	ShowTrackInfoRunnable(Audio628741 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public void run()
	{
		// Dialog 3: track info progress
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.prepareTrackInfoDialog();

		// Only title and description come from the item; every other field is cleared.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		// Dialog 2: track info
		owner.showDialog(2);
	}
}
