package com.mivorio.dev842139.app1073056;

final class Audio625549$16
    implements MetadataTask.DownloadCallback
{

    final Audio625549 owner;
    final AudioItem item;

    Audio625549$16(Audio625549 audio625549, AudioItem audioitem)
    {
        owner = audio625549;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audio625549.access$2900(owner, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
