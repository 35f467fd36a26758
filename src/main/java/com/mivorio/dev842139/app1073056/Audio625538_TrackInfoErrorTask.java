/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625538_TrackInfoErrorTask implements Runnable
{
    final Audio625538 owner;

    Audio625538_TrackInfoErrorTask(Audio625538 owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
