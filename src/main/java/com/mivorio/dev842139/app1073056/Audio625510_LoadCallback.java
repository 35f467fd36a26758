/*
 * Fills the owner's track-info fields once a track's tags have been loaded, then removes the
 * dialog with id 3 and shows the dialog with id 2. All fields are blanked through resetTrackInfo
 * first. Title and description then come from the item, and artist, album and year from the loaded
 * info, or stay blank when that info is null. The shown flag is set before the view is scrolled to
 * the top and the dialog opens.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625510_LoadCallback implements LoadCallback {
    final Audio625510 owner;
    final AudioItem item;

    Audio625510_LoadCallback(Audio625510 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio625510.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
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
        Audio625510.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio625510.scrollTrackInfoToTop(this.owner);
        this.owner.showDialog(2);
    }
}
