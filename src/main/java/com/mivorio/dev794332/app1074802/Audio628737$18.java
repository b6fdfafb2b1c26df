package com.mivorio.dev794332.app1074802;

/**
 * Shows the info dialog with only title and description. Artist, album, genre and comment are
 * blanked.
 */
final class Audio628737$18 implements Runnable
{
	final Audio628737 activity;
	final AudioItem item;
	Audio628737$18( Audio628737 paramAudio628737, AudioItem paramPlaylistItem )
	{
		activity = paramAudio628737;
		item = paramPlaylistItem;
	}
	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		Audio628737.access$4500( activity );
		Audio628737.access$4700( activity );
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio628737.access$4300( activity );
		activity.trackInfoShown = true;
		activity.showDialog( 2 );
	}
}
