/*
 * Runs one File.delete off the main thread; only the first path passed to execute is used.
 */
package com.tormerex.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background and reports the result to its
 * listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // delete returns false when the file is missing or cannot be removed, and the listener
        // receives that false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
