package com.mivorio.dev710560.app762733;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the listener on the main thread whether all
 * of them are gone.
 */
public final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onFinished(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onFinished(result);
    }
}
