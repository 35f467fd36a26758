package com.mivorio.dev842139.app1073056;

/**
 * Shows the track info dialog with only the item's title and description, all looked-up fields
 * blank. It scrolls the view to the top before filling the fields.
 */
final class Audio625527_ShowTrackInfoTask implements Runnable {

  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_PROGRESS = 3;

  final Audio625527 owner;
  final AudioItem item;

  Audio625527_ShowTrackInfoTask(Audio625527 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(DIALOG_TRACK_PROGRESS);
    owner.clearTrackInfoFields();
    owner.scrollTrackInfoToTop();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.trackInfoShown = true;
    owner.showDialog(DIALOG_TRACK_INFO);
  }
}
