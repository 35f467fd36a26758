/*
 * Runnable for an Audio625549 screen that removes that screen's fetching dialog and shows a long
 * toast saying the track information could not be got.
 */
package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625549_TrackInfoErrorTask
    implements Runnable
{

    final Audio625549 owner;

    Audio625549_TrackInfoErrorTask(Audio625549 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed first. The message uses a 1 duration, Toast.LENGTH_LONG.
        owner.removeDialog(Audio625549.DIALOG_FETCHING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
