/*
 * Reads an asset track's title, artist, album and year tags off the main thread. With the callback
 * constructor the parent task gets a null completion and the tags reach the callback in
 * onPostExecute.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track shipped in the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Void, TrackInfo> {
    /**
     * Null when built with a completion, so onPostExecute calls it only for the callback
     * constructor.
     */
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    public AssetInfoTask(AsyncTaskCompletion<String, Void, TrackInfo> completion) {
        super(completion);
        this.callback = null;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length pick the track's bytes
            // inside the app package.
            AssetFileDescriptor fd = files[0];
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and descriptor are freed either
            // way.
            try {
                retriever.release();
                files[0].close();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    /**
     * extractMetadata gives null for a missing tag, so any field of the result may be null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        super.onPostExecute(info);
        if (callback != null) callback.onTrackInfo(info);
    }
}
