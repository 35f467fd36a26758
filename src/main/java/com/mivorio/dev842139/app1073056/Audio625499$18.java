package com.mivorio.dev842139.app1073056;

/**
 * Opens the track-info dialog with only the item's title and description. Here the buttons are
 * updated before showingTrackInfo becomes true, so they see its earlier value.
 */
final class Audio625499$18 implements Runnable {
    final Audio625499 this$0;
    final AudioItem val$item;

    Audio625499$18(Audio625499 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio625499.resetTrackInfo(this$0);
        Audio625499.updateTrackInfoButtons(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio625499.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
