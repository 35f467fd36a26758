package com.mivorio.dev842139.app1073056;

/**
 * Passes a finished metadata download for one item back to the activity.
 */
final class Audio625499$16 implements MetadataTask.DownloadCallback {
    final Audio625499 this$0;
    final AudioItem val$item;

    Audio625499$16(Audio625499 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this$0.onMetadataFetched(val$item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int errorCode) {
        // Only codes -3 and -1 keep the message as lastBadHtml. Other errors are dropped.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = message;
        }
    }
}
