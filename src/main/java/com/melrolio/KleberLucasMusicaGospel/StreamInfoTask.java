/*
 * Reads an audio URL's tags with MediaMetadataRetriever on the background thread, reusing
 * AssetInfoTask.readTags. The TrackInfo then goes on the main thread to a TrackInfoCallback or to
 * the AsyncTaskCompletion.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL. */
public class StreamInfoTask extends TrackInfoTask<String, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    public StreamInfoTask(AsyncTaskCompletion<String, Void, TrackInfo> completion) {
        super(completion);
        this.callback = null;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. Any RuntimeException from opening or reading the source
            // becomes a null result below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // null reaches the callback and means no tags could be read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        super.onPostExecute(info);
        if (callback != null) callback.onTrackInfo(info);
    }
}
