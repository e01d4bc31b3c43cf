/*
 * Runs the Audio570981 playlist manager with SAVE, LOAD, EXPAND and CANCEL intents and checks the
 * status it stores and the broadcasts it sends. Each test sets the manager's current playlist as
 * needed, runs an intent through host.run and settles. It then reads the status through readStatus
 * and the broadcasts from heard, in the order they arrived. One test also loads through the
 * Audio570993 manager to show that both report an unreadable file the same way.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each playlist manager as a service started by intent: its statuses and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.melrolio.KleberLucasMusicaGospel.";
    /**
     * Action and broadcast prefix of the Audio570981 manager; X is the extra prefix both managers
     * share.
     */
    private static final String A981 = P + "Audio570981.PlaylistManager.";
    private static final String X = P + "PlaylistManager.extra.";

    private final AppHost host = new AppHost();
    /**
     * All five broadcasts go into one list, so a test can check by index the order in which they
     * arrive.
     */
    private final List<Intent> heard = host.listen(A981 + "broadcast.PLAYLIST_LOADED", A981 + "broadcast.PLAYLIST_NOT_LOADED",
            A981 + "broadcast.PLAYLIST_SAVED", A981 + "broadcast.PLAYLIST_EXPANDED", A981 + "broadcast.ERROR");

    /**
     * Builds an explicit intent for the manager; a null filename leaves the extra out, as for
     * CANCEL.
     */
    private Intent intent(String action, String filename) {
        Intent i = new Intent(A981 + "action." + action, null, host.app, Audio570981_PlaylistManager.class);
        if (filename != null) i.putExtra(X + "FILENAME", filename);
        return i;
    }

    private PlaylistStatus status() { return Audio570981_PlaylistManager.readStatus(host.app); }

    /**
     * Three tracks from the Audio570981 resource arrays, under the id that the LOAD broadcast is
     * later checked against.
     */
    private Playlist list() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(host.app).fromResources(host.app, R.array.Audio570981_track_files,
                R.array.Audio570981_track_titles, R.array.Audio570981_track_descriptions, R.array.Audio570981_track_types);
        b.id = "Audio570981/playlist_0";
        return b.build();
    }

    /** Makes a saved playlist look written the given time ago. */
    static void age(File saved, long millis) throws Exception {
        // Rewrites only the timestamp field, setting it to now minus millis and keeping the rest
        // of the JSON as written.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void saveThenLoadFreshThenStaleAndNotFound() throws Exception {
        Audio570981_PlaylistManager.setCurrentPlaylist(list());
        host.run(intent("SAVE", "list.json"));
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(A981 + "broadcast.PLAYLIST_SAVED", heard.get(0).getAction());

        // The current playlist is cleared before LOAD, so the size check proves the load put it
        // back.
        Audio570981_PlaylistManager.setCurrentPlaylist(null);
        // The max age is one day (86400000 ms), and the file was just written, so it loads as
        // FRESH.
        host.run(intent("LOAD", "list.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        host.settle();
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(A981 + "broadcast.PLAYLIST_LOADED", heard.get(1).getAction());
        assertEquals("Audio570981/playlist_0", heard.get(1).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(3, Audio570981_PlaylistManager.getCurrentPlaylist().size());

        // Back-dating by two days puts the file one day past the max age, so the same LOAD gives
        // STALE.
        age(host.app.getFileStreamPath("list.json"), 2 * 86400000L);
        host.run(intent("LOAD", "list.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        host.settle();
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", heard.get(2).getStringExtra(X + "STATUS"));

        // No max age is passed; a missing file gives NOT_FOUND and the PLAYLIST_NOT_LOADED
        // broadcast.
        host.run(intent("LOAD", "missing.json"));
        host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(A981 + "broadcast.PLAYLIST_NOT_LOADED", heard.get(3).getAction());
    }

    @Test
    public void errorsAreStoredAndBroadcast() {
        // An empty file name ends LOAD as ERROR_LOADING, not NOT_FOUND.
        host.run(intent("LOAD", ""));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra(X + "STATUS"));

        // SAVE with no current playlist ends as ERROR_SAVING. EXPAND with no list and no resource
        // ids then ends as ERROR_EXPANDING and sends broadcast.ERROR, the third broadcast heard.
        Audio570981_PlaylistManager.setCurrentPlaylist(null);
        host.run(intent("SAVE", "list.json"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        host.run(intent("EXPAND", "list.json"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(A981 + "broadcast.ERROR", heard.get(2).getAction());
    }

    @Test
    public void anUnreadableFileIsALoadErrorForBothManagers() throws Exception {
        // Text that is not a playlist makes both managers report ERROR_LOADING, and the
        // Audio570993 manager's loading flag is false after the failure.
        Files.write(host.app.getFileStreamPath("list.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        host.run(intent("LOAD", "list.json"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra(X + "STATUS"));

        host.run(Audio570993_PlaylistManager.createLoadIntent(host.app, "list.json"));
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio570993_PlaylistManager.readStatus(host.app));
        assertFalse(Audio570993_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void expandFillsTheListAndSavesIt() {
        Audio570981_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio570981/playlist_0", "name").build());
        // SAVE_AFTER_EXPANDING writes list.json after the empty list is filled to 5, so the final
        // status is SAVED even though EXPANDED was broadcast.
        host.run(intent("EXPAND", "list.json")
                .putExtra(X + "FILES_RES_ID", R.array.Audio570993_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio570993_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio570993_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio570993_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        assertEquals(A981 + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(5, Audio570981_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(host.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelMarksTheNextLoadCancelled() {
        Audio570981_PlaylistManager.setCurrentPlaylist(list());
        host.run(intent("SAVE", "list.json"));
        // The manager is driven by hand: onStartCommand delivers CANCEL first, then onHandleIntent
        // runs the LOAD, which ends as CANCELLED_LOADING in both the status and the last
        // broadcast.
        Audio570981_PlaylistManager manager = Robolectric.buildService(Audio570981_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", "list.json"));
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", heard.get(heard.size() - 1).getStringExtra(X + "STATUS"));
    }
}
