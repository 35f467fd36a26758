package com.mivorio.dev842139.app1073056;

/**
 ***********************************************************************************************************************
 * Shows the track info dialog once the track info of an {@link AudioItem} has been loaded.
 ***********************************************************************************************************************
 */
final class TrackInfoLoadCallback implements LoadCallback {

  /**
   * These have the same values as in TrackInfoRunnable and TrackInfoErrorRunnable, and all three
   * must stay in agreement.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_PROGRESS = 3;

  final Audio625527 audio;
  final AudioItem item;

  TrackInfoLoadCallback(Audio625527 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   *********************************************************************************************************************
   * Called with the loaded track info.
   *
   * @param md  The loaded {@link TrackInfo}, or null if none was found.
   *********************************************************************************************************************
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo md) {
    // The progress dialog goes first, and the fields are reset before any are filled.
    audio.removeDialog(DIALOG_TRACK_PROGRESS);
    audio.clearTrackInfoFields();
    audio.trackInfoTitle = item.title;
    if (md != null) {
      audio.trackInfoArtist = md.artist;
      audio.trackInfoAlbum = md.album;
      audio.trackInfoYear = md.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    // The flag is set before the dialog is shown.
    audio.trackInfoShown = true;
    audio.hideTrackInfoProgress();
    audio.showDialog(DIALOG_TRACK_INFO);
  }
}
