package com.mivorio.dev842139.app1073056;

/**
 * Shows only the item's title and description, with the other fields blank. Here the scroll view
 * is scrolled to the top before the fields are set.
 */
final class Audio625538_ShowTrackInfoTask implements Runnable
{
    final Audio625538 owner;
    final AudioItem item;

    Audio625538_ShowTrackInfoTask(Audio625538 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.scrollTrackInfoToTop();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
