package com.mivorio.dev842139.app1073056;

/**
 * Opens the track-info dialog with only the item's title and description. Here the view is
 * scrolled to the top before the fields are set.
 */
final class Audio625499_ShowTrackInfoTask implements Runnable {
    final Audio625499 owner;
    final AudioItem item;

    Audio625499_ShowTrackInfoTask(Audio625499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio625499.DIALOG_FETCHING);
        Audio625499.resetTrackInfo(owner);
        Audio625499.scrollTrackInfoToTop(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio625499.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio625499.DIALOG_TRACK_INFO);
    }
}
