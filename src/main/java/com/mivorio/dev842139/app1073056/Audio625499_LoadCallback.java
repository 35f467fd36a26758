/*
 * Fills Audio625499's track-info fields from the tags an AssetInfoTask or AudioFileTask read for
 * one item. It then closes the fetching dialog and opens the track-info dialog.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625499_LoadCallback implements LoadCallback {
    final Audio625499 owner;
    final AudioItem item;

    Audio625499_LoadCallback(Audio625499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(Audio625499.DIALOG_FETCHING);
        Audio625499.resetTrackInfo(owner);
        // The title and description always come from the playlist item, never from the file's
        // tags.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // A tag absent from the file leaves its field null here, whereas the null branch below
            // sets blanks.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before the scroll is reset, and showingTrackInfo before the view is
        // scrolled to the top.
        Audio625499.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio625499.scrollTrackInfoToTop(owner);
        owner.showDialog(Audio625499.DIALOG_TRACK_INFO);
    }
}
