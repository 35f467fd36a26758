package com.mivorio.dev842139.app1073056;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its listener on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinished(success);
    }
}
