package com.mivorio.dev842139.app1073056;

final class Audio625549$17
    implements LoadCallback
{

    final Audio625549 owner;
    final AudioItem item;

    Audio625549$17(Audio625549 audio625549, AudioItem audioitem)
    {
        owner = audio625549;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        owner.removeDialog(3);
        Audio625549.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // Without track info, the artist, album and year become empty strings rather than keeping
        // the previous track's values.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio625549.access$4300(owner);
        // The flag is set before dialog 2 is shown.
        owner.showingTrackInfo = true;
        Audio625549.access$4700(owner);
        owner.showDialog(2);
    }
}
