/*
 * Forwards a metadata download result to its Audio625538 owner for the item the callback was
 * created with. For status updates, it stores the HTML in owner.lastBadHtml only when the status
 * is NO_CSV or FETCH_FAILED.
 */
package com.mivorio.dev842139.app1073056;

import com.mivorio.dev842139.app1073056.MetadataTask.DownloadCallback;

final class Audio625538_DownloadCallback implements DownloadCallback
{
    final Audio625538 owner;
    final AudioItem item;

    Audio625538_DownloadCallback(Audio625538 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        if (status == MetadataTask.NO_CSV ||
            status == MetadataTask.FETCH_FAILED) {
            owner.lastBadHtml = html;
        }
    }
}
