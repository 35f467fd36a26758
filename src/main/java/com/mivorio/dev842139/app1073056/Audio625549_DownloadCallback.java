/*
 * Forwards a finished metadata download for one audio item to the owning Audio625549's track-info
 * display, and keeps the page text from failed fetch statuses on the owner.
 */
package com.mivorio.dev842139.app1073056;

final class Audio625549_DownloadCallback
    implements MetadataTask.DownloadCallback
{

    final Audio625549 owner;
    final AudioItem item;

    Audio625549_DownloadCallback(Audio625549 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        // Passes along the owner and item fixed at construction, so each callback instance serves
        // one item's request.
        Audio625549.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onDownloadStatus(String html, int status)
    {
        // Only codes -3 and -1 store the text in lastBadHtml. Other codes are ignored.
        if (status == MetadataTask.NO_CSV || status == MetadataTask.FETCH_FAILED)
            owner.lastBadHtml = html;
    }
}
