package com.mivorio.dev794332.app1074802;

/**
 * Passes a finished download to the activity. Only error codes -3 and -1 store the message in
 * downloadError; any other code is dropped.
 */
final class Audio628737$16 implements Downloader.DownloadCallback
{
	final Audio628737 activity;
	final AudioItem item;
	Audio628737$16( Audio628737 paramAudio628737, AudioItem paramPlaylistItem )
	{
		activity = paramAudio628737;
		item = paramPlaylistItem;
	}
	@Override
	public final void onComplete( DownloadResult paramDownloadResult )
	{
		Audio628737.access$2900( activity, item, paramDownloadResult );
	}
	@Override
	public final void onError( String paramString, int paramInt )
	{
		switch ( paramInt )
		{
			case -3:
			case -1:
				activity.downloadError = paramString;
				break;
		}
	}
}
