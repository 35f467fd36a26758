package com.mivorio.dev842139.app1073056;

/**
 * Runs when track info has loaded. Dismisses dialog 3, fills the track-info fields, then shows
 * dialog 2.
 */
final class Audio625499$17 implements LoadCallback {
    final Audio625499 this$0;
    final AudioItem val$item;

    Audio625499$17(Audio625499 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio625499.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are set before the refresh so it reads the new values. showingTrackInfo is
        // set before the buttons are updated.
        Audio625499.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Audio625499.updateTrackInfoButtons(this$0);
        this$0.showDialog(2);
    }
}
