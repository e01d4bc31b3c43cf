/*
 * Runs one intent at a time on IntentService's worker thread. It reads the track, its asset folder
 * and the sound type from PREFIX-named extras. addToSharedStorage and copy then write the track's
 * bytes into public storage, and the resulting media-store row becomes the system default for that
 * type. The outcome returns only as a local broadcast carrying CATEGORY_DEFAULT, so receivers must
 * add that category to their filter.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound
 * (4), RingtoneManager's types: the track is copied to shared storage, added to the media store
 * and made that type's default. It broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a RINGTONE_TYPE extra the ringtone is the one changed.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Live streams are refused like a missing item. Throwing here sends both down the same
            // ERROR broadcast path.
            if (item == null || item.type.isLiveStream()) throw new IOException(getString(R.string.error_could_not_get_selected_item));
            Uri uri = addToSharedStorage(item, folder, type);
            // This line is reached only after the copy and the media-store insert have both
            // succeeded. Any RuntimeException it throws also ends in an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder of its sound type and adds it to the media store. */
    private Uri addToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown one, lands in the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is everything after the last slash. A URI without a slash is used whole,
        // because lastIndexOf gives -1 and the substring then starts at 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // The MIME type comes from the name's extension. When the map knows none, audio/mpeg is
        // stored below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one of these flags is true. An unknown type sets none,
        // although its file still goes to the ringtones folder.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is written through the media store from Android 10 on.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // From Q on, the row is inserted first and its URI is then opened for writing, so the
            // media store places the file from RELATIVE_PATH and DISPLAY_NAME.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the insert was refused. The file name becomes the broadcast error
            // message.
            if (uri == null) throw new IOException(name);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(item, folder, out);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs runs only when the folder is absent. If the folder cannot be made, its path
            // is the error message.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(dir.getPath());
            File file = new File(dir, name);
            // Before Q the file is written directly, and a file of the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            }
            // DATA tells the media store where the already-written file lives, because on this
            // path the store did not create it.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) throw new IOException(file.getPath());
        }
        return uri;
    }

    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // An asset is looked up under the folder when one is given. For example, folder "tones"
        // and uri "a.mp3" open "tones/a.mp3". A track that is not an asset is fetched from its URI
        // as a URL.
        String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KiB chunks until read reports end of stream. The caller owns and closes
            // out.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
