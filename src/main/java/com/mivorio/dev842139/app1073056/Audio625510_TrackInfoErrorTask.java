/*
 * Removes the dialog with id 3 and shows a long toast that track info could not be got, instead of
 * any info dialog.
 */
package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625510_TrackInfoErrorTask implements Runnable {
    final Audio625510 owner;

    Audio625510_TrackInfoErrorTask(Audio625510 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
