package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625549$19
    implements Runnable
{

    final Audio625549 owner;

    Audio625549$19(Audio625549 audio625549)
    {
        owner = audio625549;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed first. The message uses a 1 duration, Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, com.mivorio.dev842139.app1073056.R.string.unable_to_get_track_info, 1).show();
    }
}
