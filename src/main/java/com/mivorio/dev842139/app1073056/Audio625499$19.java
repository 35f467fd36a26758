package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio625499$19 implements Runnable {
    final Audio625499 this$0;

    Audio625499$19(Audio625499 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
