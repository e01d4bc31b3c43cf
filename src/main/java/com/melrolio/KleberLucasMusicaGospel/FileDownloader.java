/*
 * Downloads are handled one at a time on the IntentService worker thread, but cancel requests are
 * recorded at once in onStartCommand on the main thread, so a cancel reaches a download that is
 * running or still queued. The worker checks the shared cancelled set before connecting and before
 * writing each chunk. Every broadcast carries all of the request's extras, so a receiver can tell
 * answers apart by FROM_URI or by any extra of its own.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, through a ".part" file that is
 * renamed when complete. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR,
 * each with the request's extras; an answer whose type is in UNACCEPTABLE_MIME_TYPES is an error.
 * The CANCEL action acts at once on the running or queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    static final String PREFIX = AudioCacheLoader.PREFIX;
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * A concurrent set because the main thread adds to it and the worker removes from it; an entry
     * stays until a request for that URI consumes it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before queueing, so the cancel is not stuck behind the very download it
        // cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Data goes to TO_PATH plus .part and is renamed only on success, so the target path never
        // holds a partial file.
        File part = new File(target.getPath() + ".part");
        // A cancel that arrived while this request waited in the queue ends it before any
        // connection is made.
        if (cancelled.remove(from)) {
            send("CANCELLED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                // Any code but 200, 206 and 204 included, is an error, with code and reason in the
                // message, e.g. "404 Not Found".
                if (code != HttpURLConnection.HTTP_OK) {
                    send("ERROR", intent, getString(R.string.download_failed, code + " " + connection.getResponseMessage()));
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lower-cased and without parameters:
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so list entries must be
                // lower case.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    send("ERROR", intent, getString(R.string.download_failed, type));
                    return;
                }
                // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // remove both tests for and consumes the cancel. The stream is closed
                        // before the delete so the .part file is not held open.
                        if (cancelled.remove(from)) {
                            out.close();
                            part.delete();
                            send("CANCELLED", intent, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // One PROGRESS broadcast per chunk of up to 16 KB, so a 1 MB file gives at
                        // least 64 of them.
                        Intent progress = answer("PROGRESS", intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
                // renameTo only returns false on failure, so throwing here sends it down the ERROR
                // path, which also deletes the .part file.
                if (!part.renameTo(target)) throw new IOException(target.getPath());
                send("DOWNLOADED", intent, null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            part.delete();
            send("ERROR", intent, getString(R.string.download_failed, e.getMessage()));
        }
    }

    /**
     * The action is BROADCAST plus the event name, e.g. ending in broadcast.PROGRESS; because of
     * the added category, a receiver's IntentFilter must include CATEGORY_DEFAULT to match.
     */
    private Intent answer(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(String what, Intent request, String errorMessage) {
        Intent intent = answer(what, request);
        if (errorMessage != null) intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
