/*
 * Receives the metadata download outcome for one audio item and hands it back to its owner: a
 * finished result goes to showTrackInfoDialog with that item, and two failure codes store the
 * returned html in the owner's lastBadHtml.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625510_DownloadCallback implements MetadataTask.DownloadCallback {
    final Audio625510 owner;
    final AudioItem item;

    Audio625510_DownloadCallback(Audio625510 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.owner.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // Only these two codes keep the returned text for later use
        if ((status == MetadataTask.NO_CSV) || (status == MetadataTask.FETCH_FAILED))
            this.owner.lastBadHtml = html;
    }
}
