/*
 * Runs when there is no loaded metadata to show: it closes the fetching dialog and shows the
 * track-info dialog with only the item's title and description. Artist, album, year and Shoutcast
 * fields are set to empty strings. Unlike the load callback, it scrolls to the top before
 * resetting the scroll state.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625549_ShowTrackInfoTask
    implements Runnable
{

    final Audio625549 owner;
    final AudioItem item;

    Audio625549_ShowTrackInfoTask(Audio625549 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio625549.DIALOG_FETCHING);
        Audio625549.resetTrackInfo(owner);
        Audio625549.scrollTrackInfoToTop(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio625549.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio625549.DIALOG_TRACK_INFO);
    }
}
