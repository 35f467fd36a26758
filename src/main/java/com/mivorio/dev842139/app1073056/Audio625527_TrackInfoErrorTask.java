/*
 * Closes Audio625527's track-progress dialog and shows a long toast saying the track info could
 * not be got.
 */
package com.mivorio.dev842139.app1073056;

import android.widget.Toast;

final class Audio625527_TrackInfoErrorTask implements Runnable {

  /**
   * This is the same id as in Audio625527_ShowTrackInfoTask.
   */
  private static final int DIALOG_TRACK_PROGRESS = 3;

  final Audio625527 owner;

  Audio625527_TrackInfoErrorTask(Audio625527 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(DIALOG_TRACK_PROGRESS);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
