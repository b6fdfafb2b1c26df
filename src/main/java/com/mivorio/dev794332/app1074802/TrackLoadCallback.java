package com.mivorio.dev794332.app1074802;

/**
 * Download callback for one AudioItem; it hands results and errors back to its Audio628747 owner.
 */
final class TrackLoadCallback
implements Downloader.DownloadCallback
{
	// Store reference to selected AudioItem
	private final AudioItem item;
	private final Audio628747 owner;

	TrackLoadCallback(final Audio628747 owner, final AudioItem newItem) {
		this.owner = owner;
		item = newItem;
	}
	@Override
	public final void onDownloaded(final DownloadResult result) {
		Audio628747.loadTrackInfo(owner, item, result);
	}

	/**
	 * Other codes leave lastErrorMessage as it was and drop the message.
	 */
	@Override
	public final void onError(final String msg, final int code) {
		// Only these codes keep the message
		if (code == -3 || code == -1) {
			owner.lastErrorMessage = msg;
		}
	}
}
