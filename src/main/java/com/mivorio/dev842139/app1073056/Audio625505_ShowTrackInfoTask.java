/*
 * Opens the track-info dialog from the item alone. It removes the getting-track-info dialog,
 * clears the fields and scrolls any existing view to the top. Only then does it set the title and
 * description, with artist, album, year and shoutcast blank. Last it zeroes the stored scroll,
 * flags the info as shown and shows the dialog.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625505_ShowTrackInfoTask implements Runnable {
    final Audio625505 owner;
    final AudioItem item;

    Audio625505_ShowTrackInfoTask(Audio625505 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio625505.DIALOG_GETTING_TRACK_INFO);
        Audio625505.resetTrackInfo(this.owner);
        Audio625505.scrollTrackInfoToTop(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio625505.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio625505.DIALOG_TRACK_INFO);
    }
}
