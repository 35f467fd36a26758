/*
 * When track info finishes loading, this callback closes the owner's fetching dialog and fills its
 * track-info fields from the item and the loaded info. It then scrolls the view to the top and
 * shows the track-info dialog. The title and description always come from the item, and the
 * Shoutcast field is always cleared.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625549_LoadCallback
    implements LoadCallback
{

    final Audio625549 owner;
    final AudioItem item;

    Audio625549_LoadCallback(Audio625549 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio625549.DIALOG_FETCHING);
        Audio625549.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings instead of values from
        // an earlier track.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio625549.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio625549.scrollTrackInfoToTop(owner);
        owner.showDialog(Audio625549.DIALOG_TRACK_INFO);
    }
}
