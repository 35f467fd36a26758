package com.mivorio.dev842139.app1073056;

/**
 ***********************************************************************************************************************
 * Receives the result of downloading the track info of an {@link AudioItem}.
 ***********************************************************************************************************************
 */
final class TrackInfoDownloadCallback implements MetadataTask.DownloadCallback {

  /**
   * The activity that receives results and the item whose info is being fetched.
   */
  final Audio625527 audio;
  final AudioItem item;

  TrackInfoDownloadCallback(Audio625527 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   *********************************************************************************************************************
   * Called to deliver the track info download result.
   *
   * @param download  The downloaded {@link DownloadResult}.
   *********************************************************************************************************************
   */
  @Override
  public final void onDownloadComplete(DownloadResult download) {
    // Display is left entirely to the activity, including how a failed result is shown.
    audio.showTrackInfo(item, download);
  }

  /**
   *********************************************************************************************************************
   * Called with downloaded html and a status code.
   * The html is kept only when the code is -3 or -1.
   *
   * @param html        The html that was downloaded.
   * @param responseOk  The status code of the download.
   *********************************************************************************************************************
   */
  @Override
  public final void onDownloadStatus(String html, int responseOk) {
    // The cases fall through on purpose. Only -3 and -1 store the html; any other code leaves the
    // previous lastHtml in place.
    switch (responseOk) {
      case -3:
      case -1:
        audio.lastHtml = html;
    }
  }
}
