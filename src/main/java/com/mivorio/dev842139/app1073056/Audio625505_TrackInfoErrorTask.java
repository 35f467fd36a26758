/*
 * Ends a track-info fetch that could not run: it removes the getting-track-info dialog and shows a
 * long toast.
 */
package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625505_TrackInfoErrorTask implements Runnable {
    final Audio625505 owner;

    Audio625505_TrackInfoErrorTask(Audio625505 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio625505.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
