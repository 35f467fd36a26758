package com.mivorio.dev842139.app1073056;

import android.os.AsyncTask;

/** A background look-up behind the track-info dialog; the screens keep it only to cancel it. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
