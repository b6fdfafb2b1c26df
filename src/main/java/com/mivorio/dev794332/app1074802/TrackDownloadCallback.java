package com.mivorio.dev794332.app1074802;

final class TrackDownloadCallback
		implements
		Downloader.DownloadCallback
{
	final AudioItem item;
	final Audio628741 owner;

	TrackDownloadCallback(Audio628741 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public void onDownloaded(final DownloadResult result)
	{
		owner.processTrackInfo(item, result);
	}

	@Override
	public void onDownloadError(String filename, int errcode)
	{
		// Remember the file for error codes -3 and -1
		if (errcode == -3 ||
			errcode == -1)
		{
			// Only the latest such file is kept. Other error codes leave lastBadHtml unchanged.
			owner.lastBadHtml = filename;
		}
	}
}
