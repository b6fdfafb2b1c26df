package com.mivorio.dev794332.app1074802;

/**
 * Forwards the metadata download results for one item to the activity.
 */
final class Audio628738$16 implements StreamMetadataTask.DownloadCallback {
    final AudioItem item;
    final Audio628738 activity;

    Audio628738$16(Audio628738 audio628738, AudioItem audioItem) {
        this.activity = audio628738;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev794332.app1074802.StreamMetadataTask.DownloadCallback
    public final void onDownloadComplete(DownloadResult downloadResult) {
        this.activity.loadTrackInfo(this.item, downloadResult);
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
