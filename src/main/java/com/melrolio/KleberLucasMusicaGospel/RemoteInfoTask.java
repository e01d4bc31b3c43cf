/*
 * Fetches the /7.html status page of a stream's server on the task's background thread and parses
 * it into a StreamInfo. It hands that result on the main thread to the receiver the constructor
 * was given. Every failure returns the shared empty StreamInfo. The reason for a failure stays in
 * errorCode, and only the TrackListener path reads it. Only urls[0] is read.
 */
package com.melrolio.KleberLucasMusicaGospel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads a live stream's station status from the /7.html page of the stream's server. */
public class RemoteInfoTask extends TrackInfoTask<String, Boolean, StreamInfo> {

    /** Hears the status, or why it could not be read: -1 no answer, -3 not a status page, else the HTTP code. */
    public interface TrackListener {
        void onTrackResult(StreamInfo trackResult);

        void onTrackError(String statusText, int responseCode);
    }

    private final StreamInfoCallback callback;
    private final TrackListener listener;
    private String errorText;
    /**
     * Set on every path through doInBackground before it returns. It holds the HTTP status once a
     * response arrives, even 200, then -3 when the body does not parse, and -1 when building the
     * URL or any I/O throws.
     */
    private int errorCode;

    public RemoteInfoTask(StreamInfoCallback callback) {
        super(null);
        this.callback = callback;
        this.listener = null;
    }

    public RemoteInfoTask(AsyncTaskCompletion<String, Boolean, StreamInfo> completion) {
        super(completion);
        this.callback = null;
        this.listener = null;
    }

    public RemoteInfoTask(TrackListener listener) {
        super(null);
        this.callback = null;
        this.listener = listener;
    }

    /** http://host:port/any/path gives http://host:port/7.html. */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Stored before any request, so onTrackError can name the stream even when its URL is
        // malformed and the status page is never reached.
        errorText = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(urls[0])).openConnection();
            // SHOUTcast answers the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both limits are ten seconds, so a silent server ends the task through the
            // IOException branch with -1 instead of holding the background thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                errorCode = connection.getResponseCode();
                if (errorCode != HttpURLConnection.HTTP_OK) return StreamInfo.empty();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // The loop stops at end of stream or once the task is cancelled. A cancelled
                    // read still parses whatever bytes had already arrived.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) body.write(buffer, 0, n);
                }
                StreamInfo info = StreamInfo.parse(body.toString(StandardCharsets.UTF_8.name()));
                if (info == null) {
                    errorCode = -3;
                    return StreamInfo.empty();
                }
                // Publishes true when the status field is non-zero, which means the source is on
                // air. TrackInfoTask forwards this to the completion's onProgressUpdate.
                publishProgress(info.status != 0);
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        super.onPostExecute(info);
        if (callback != null) callback.execute(info);
        if (listener != null) {
            // empty() always returns the same shared instance, so this identity test separates
            // every failure path from a parsed result.
            if (info != StreamInfo.empty()) listener.onTrackResult(info);
            else listener.onTrackError(errorText, errorCode);
        }
    }
}
