package com.mivorio.dev794332.app1074802;

/**
 * Shows the track info dialog with only the item's title and description when no metadata is
 * available.
 */
final class Audio628739$18 implements Runnable {
    final AudioItem item;
    final Audio628739 activity;

    Audio628739$18(Audio628739 audio628739, AudioItem audioItem) {
        this.activity = audio628739;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audio628739.clearTrackInfo(this.activity);
        // Views update right after clearing, before the fields below are set.
        // refreshTrackInfoFields then applies the new values.
        Audio628739.updateTrackInfoViews(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio628739.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
