package com.Jalteria.djopus.bella.ciao.terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells on the main thread whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is deleted. The result is false when the file was not there or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onDeleted(result);
    }
}
