/*
 * Runs one File.delete in the background and passes its result to a callback on the main thread.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean wasDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file didn't exist or couldn't
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        callback.onDeleteResult(wasDeleted);
    }
}
