/*
 * Deletes the file at the first path on a background thread. It reports the result through
 * Callback in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.ixlerel.dev16586.app793254;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and hands whether it is gone to its callback. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public DeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing counts as deleted, since all the callback learns is
        // whether it is gone.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
