package com.mivorio.dev842139.app1073056;

/**
 ***********************************************************************************************************************
 * Shows the track info dialog once the track info of an {@link AudioItem} has been loaded.
 ***********************************************************************************************************************
 */
final class Audio625527_LoadCallback implements LoadCallback {

  /**
   * These have the same values as in Audio625527_ShowTrackInfoTask and Audio625527_TrackInfoErrorTask, and all three
   * must stay in agreement.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_PROGRESS = 3;

  final Audio625527 owner;
  final AudioItem item;

  Audio625527_LoadCallback(Audio625527 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   *********************************************************************************************************************
   * Called with the loaded track info.
   *
   * @param trackInfo  The loaded {@link TrackInfo}, or null if none was found.
   *********************************************************************************************************************
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // The progress dialog goes first, and the fields are reset before any are filled.
    owner.removeDialog(DIALOG_TRACK_PROGRESS);
    owner.clearTrackInfoFields();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    // The flag is set before the dialog is shown.
    owner.trackInfoShown = true;
    owner.scrollTrackInfoToTop();
    owner.showDialog(DIALOG_TRACK_INFO);
  }
}
