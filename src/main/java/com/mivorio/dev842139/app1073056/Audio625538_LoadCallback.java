package com.mivorio.dev842139.app1073056;

final class Audio625538_LoadCallback implements LoadCallback
{
    final Audio625538 owner;
    final AudioItem item;

    Audio625538_LoadCallback(Audio625538 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fields are cleared first, so nothing from an earlier track remains. A null trackInfo leaves
     * artist, album and year empty. All fields must be set before resetTrackInfoScroll, and dialog 3 is
     * removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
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
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.scrollTrackInfoToTop();
        owner.showDialog(2);
    }
}
