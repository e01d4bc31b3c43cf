package com.melrolio.KleberLucasMusicaGospel;

/** Receives the tags read from a track's file, or null when none could be read. */
public interface TrackInfoCallback {
    /**
     * Called on the main thread from the task's onPostExecute.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
