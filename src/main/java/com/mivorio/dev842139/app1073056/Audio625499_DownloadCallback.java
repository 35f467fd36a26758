/*
 * Passes a MetadataTask's outcome for one playlist item to its Audio625499 screen. An unusable
 * page's text is stored on the screen before the result is delivered.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625499_DownloadCallback implements MetadataTask.DownloadCallback {
    final Audio625499 owner;
    final AudioItem item;

    Audio625499_DownloadCallback(Audio625499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // For an unusable page, this runs after onDownloadStatus and receives
        // DownloadResult.empty().
        owner.onMetadataFetched(item, result);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // Only statuses -3 and -1 keep the html as lastBadHtml. Other errors are dropped.
        if ((status == MetadataTask.NO_CSV) || (status == MetadataTask.FETCH_FAILED)) {
            owner.lastBadHtml = html;
        }
    }
}
