package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

  private static final int DIALOG_TRACK_PROGRESS = 3;

  final Audio625527 audio;

  TrackInfoErrorRunnable(Audio625527 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(DIALOG_TRACK_PROGRESS);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
