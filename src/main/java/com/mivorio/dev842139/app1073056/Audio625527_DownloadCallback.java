package com.mivorio.dev842139.app1073056;

/**
 ***********************************************************************************************************************
 * Receives the result of downloading the track info of an {@link AudioItem}.
 ***********************************************************************************************************************
 */
final class Audio625527_DownloadCallback implements MetadataTask.DownloadCallback {

  /**
   * The activity that receives results and the item whose info is being fetched.
   */
  final Audio625527 owner;
  final AudioItem item;

  Audio625527_DownloadCallback(Audio625527 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   *********************************************************************************************************************
   * Called to deliver the track info download result.
   *
   * @param result    The downloaded {@link DownloadResult}.
   *********************************************************************************************************************
   */
  @Override
  public final void onDownloadComplete(DownloadResult result) {
    // Display is left entirely to the activity, including how a failed result is shown.
    owner.showTrackInfo(item, result);
  }

  /**
   *********************************************************************************************************************
   * Called with downloaded html and a status code.
   * The html is kept only when the code is -3 or -1.
   *
   * @param html        The html that was downloaded.
   * @param status      The status code of the download.
   *********************************************************************************************************************
   */
  @Override
  public final void onDownloadStatus(String html, int status) {
    // The cases fall through on purpose. Only -3 and -1 store the html; any other code leaves the
    // previous lastHtml in place.
    switch (status) {
      case MetadataTask.NO_CSV:
      case MetadataTask.FETCH_FAILED:
        owner.lastHtml = html;
    }
  }
}
