package com.melrolio.KleberLucasMusicaGospel;

/** A caller's hooks into a track-info task, called on the main thread as the task runs. */
public interface AsyncTaskCompletion<Params, Progress, Result> {
    void onPreExecute();

    /**
     * Values the task publishes while it runs.
     */
    void onProgressUpdate(Progress... values);

    void onCancelled();

    void onPostExecute(Result result);
}
