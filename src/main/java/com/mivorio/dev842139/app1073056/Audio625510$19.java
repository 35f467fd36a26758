package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625510$19 implements Runnable {
    final Audio625510 owner;

    Audio625510$19(Audio625510 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
