package com.mivorio.dev794332.app1074802;

final class Audio628743$16 implements Downloader.DownloadCallback {
	final Audio628743 owner;
	final AudioItem item;

	Audio628743$16(Audio628743 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(DownloadResult result) {
		Audio628743.access$2900(owner, item, result);
	}

	@Override
	public final void onFailure(String error, int statusCode) {
		// Only status codes -3 and -1 keep the error text; other failures are ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = error;
		}
	}
}
