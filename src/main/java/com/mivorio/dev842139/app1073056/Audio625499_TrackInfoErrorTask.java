/*
 * Closes Audio625499's fetching dialog and tells the user, in a long toast, that the track info
 * could not be got.
 */
package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625499_TrackInfoErrorTask implements Runnable {
    final Audio625499 owner;

    Audio625499_TrackInfoErrorTask(Audio625499 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio625499.DIALOG_FETCHING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
