package com.melrolio.KleberLucasMusicaGospel;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows. It forwards the task's steps to
 * the caller's AsyncTaskCompletion, when it was given one.
 */
public abstract class TrackInfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Receives a station's status, or StreamInfo.empty() when it could not be read. */
    public interface StreamInfoCallback {
        void execute(StreamInfo info);
    }

    /**
     * This is null when no completion was given, so every hook below checks it first.
     */
    private final AsyncTaskCompletion<?, Progress, Result> completion;

    protected TrackInfoTask(AsyncTaskCompletion<?, Progress, Result> completion) {
        this.completion = completion;
    }

    @Override
    protected void onPreExecute() {
        if (completion != null) completion.onPreExecute();
    }

    @SafeVarargs
    @Override
    protected final void onProgressUpdate(Progress... values) {
        if (completion != null) completion.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        if (completion != null) completion.onCancelled();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Both subclasses call this first, so the completion hears the result before their own
        // callback or listener.
        if (completion != null) completion.onPostExecute(result);
    }
}
