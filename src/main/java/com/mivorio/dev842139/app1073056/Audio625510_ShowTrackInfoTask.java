/*
 * Shows the dialog with id 2 using only the item's title and description, after removing the
 * dialog with id 3. Fields are cleared and any existing view is scrolled to the top before the
 * fields are written. Artist, album, year and shoutcast are left blank, the stored scroll is
 * zeroed and the shown flag is set.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625510_ShowTrackInfoTask implements Runnable {
    final Audio625510 owner;
    final AudioItem item;

    Audio625510_ShowTrackInfoTask(Audio625510 owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio625510.resetTrackInfo(this.owner);
        Audio625510.scrollTrackInfoToTop(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio625510.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
