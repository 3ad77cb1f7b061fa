package com.cydevia.laguonedirection;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result back on it
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        this.callback.onComplete(success);
    }
}
