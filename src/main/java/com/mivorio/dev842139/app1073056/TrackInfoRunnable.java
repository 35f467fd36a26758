package com.mivorio.dev842139.app1073056;

/**
 * Shows the track info dialog with only the item's title and description, all looked-up fields
 * blank. It hides progress before filling the fields.
 */
final class TrackInfoRunnable implements Runnable {

  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_PROGRESS = 3;

  final Audio625527 audio;
  final AudioItem item;

  TrackInfoRunnable(Audio625527 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(DIALOG_TRACK_PROGRESS);
    audio.clearTrackInfoFields();
    audio.hideTrackInfoProgress();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.trackInfoShown = true;
    audio.showDialog(DIALOG_TRACK_INFO);
  }
}
