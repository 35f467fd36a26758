/*
 * Fills the activity's track-info fields once a track's tags have been loaded, then shows them.
 * The activity and the item are fixed at construction. The getting-track-info dialog is removed
 * and every field is blanked through resetTrackInfo before any field is filled. Title and
 * description come from the item, and artist, album and year from the loaded info. The info is
 * then flagged as shown and the track-info dialog opens.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625505_LoadCallback implements LoadCallback {
    final Audio625505 owner;
    final AudioItem item;

    Audio625505_LoadCallback(Audio625505 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio625505.DIALOG_GETTING_TRACK_INFO);
        Audio625505.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio625505.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio625505.scrollTrackInfoToTop(this.owner);
        this.owner.showDialog(Audio625505.DIALOG_TRACK_INFO);
    }
}
