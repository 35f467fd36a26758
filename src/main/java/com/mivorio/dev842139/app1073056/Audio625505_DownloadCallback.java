/*
 * Receives the metadata download outcome for one audio item and hands it back to its owner: a
 * finished result goes to showTrackInfo with that item, and two failure codes store the response
 * text on the owner.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625505_DownloadCallback implements MetadataTask.DownloadCallback {
    final Audio625505 owner;
    final AudioItem item;

    Audio625505_DownloadCallback(Audio625505 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onDownloadStatus(String response, int code) {
        // Only these two codes keep the returned text for later use
        if ((code == MetadataTask.NO_CSV) || (code == MetadataTask.FETCH_FAILED))
            this.owner.lastBadHtml = response;
    }
}
