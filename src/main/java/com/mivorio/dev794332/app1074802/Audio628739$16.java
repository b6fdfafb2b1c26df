package com.mivorio.dev794332.app1074802;

/**
 * Forwards the metadata download results for one item to the activity.
 */
final class Audio628739$16 implements StreamMetadataTask.DownloadCallback {
    final AudioItem item;
    final Audio628739 activity;

    Audio628739$16(Audio628739 audio628739, AudioItem audioItem) {
        this.activity = audio628739;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev794332.app1074802.StreamMetadataTask.DownloadCallback
    public final void onDownloadComplete(DownloadResult downloadResult) {
        Audio628739.loadTrackInfo(this.activity, this.item, downloadResult);
    }

    @Override // com.mivorio.dev794332.app1074802.StreamMetadataTask.DownloadCallback
    public final void onDownloadError(String str, int i) {
        // Only codes -3 and -1 keep the returned text as lastBadHtml. Any other error code is
        // dropped without a trace.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
