/*
 * Deletes each given path on a background thread, then reports one combined result to an optional
 * callback on the main thread.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= does not short-circuit, so every path is tried even after a failure; the result is
        // true only when all deletes worked, and true when no paths are given.
        for (String path : paths) deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onDeleted(deleted);
    }
}
