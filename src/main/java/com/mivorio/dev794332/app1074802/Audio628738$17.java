package com.mivorio.dev794332.app1074802;

final class Audio628738$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio628738 activity;

    Audio628738$17(Audio628738 audio628738, AudioItem audioItem) {
        this.activity = audio628738;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev794332.app1074802.TrackInfoCallback
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Closes dialog 3 and fills the track info from item and trackInfo before opening dialog
        // 2.
        this.activity.removeDialog(3);
        Audio628738.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This is always blank here. Title and description always come from the item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Fields are refreshed and the flag is set before the views update and dialog 2 opens.
        Audio628738.refreshTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio628738.updateTrackInfoViews(this.activity);
        this.activity.showDialog(2);
    }
}
