package com.mivorio.dev794332.app1074802;

/**
 * Fills the activity's info fields from the looked-up track, then shows dialog 2.
 */
final class Audio628737$17 implements TrackInfoCallback
{
	final Audio628737 activity;
	final AudioItem item;
	Audio628737$17( Audio628737 paramAudio628737, AudioItem paramPlaylistItem )
	{
		activity = paramAudio628737;
		item = paramPlaylistItem;
	}
	@Override
	public final void onTrackInfo(
			com.mivorio.dev794332.app1074802.TrackInfo paramTrackInfo )
	{
		activity.removeDialog( 3 );
		Audio628737.access$4500( activity );
		activity.infoTitle = item.title;
		// A null track info still shows the dialog, with artist, album and genre left blank.
		if ( paramTrackInfo != null )
		{
			activity.infoArtist = paramTrackInfo.artist;
			activity.infoAlbum = paramTrackInfo.album;
			activity.infoGenre = paramTrackInfo.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment is always cleared, whatever the track info holds.
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio628737.access$4300( activity );
		activity.trackInfoShown = true;
		Audio628737.access$4700( activity );
		activity.showDialog( 2 );
	}
}
