package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625505$19 implements Runnable {
    final Audio625505 owner;

    Audio625505$19(Audio625505 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
