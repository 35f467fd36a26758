package com.mivorio.dev842139.app1073056;

final class Audio625549$18
    implements Runnable
{

    final Audio625549 owner;
    final AudioItem item;

    Audio625549$18(Audio625549 audio625549, AudioItem audioitem)
    {
        owner = audio625549;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description. Every metadata field is reset
        // so old values are not shown.
        owner.removeDialog(3);
        Audio625549.access$4500(owner);
        Audio625549.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio625549.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
