package com.mivorio.dev794332.app1074802;

/**
 * Shows the track info dialog with only the item's title and description when no metadata is
 * available.
 */
final class Audio628738$18 implements Runnable {
    final AudioItem item;
    final Audio628738 activity;

    Audio628738$18(Audio628738 audio628738, AudioItem audioItem) {
        this.activity = audio628738;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audio628738.clearTrackInfo(this.activity);
        // Views update right after clearing, before the fields below are set.
        // refreshTrackInfoFields then applies the new values.
        Audio628738.updateTrackInfoViews(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio628738.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
