/*
 * Checks Playlist on its own: writing and reading JSON through PlaylistLoader, and parsing M3U and
 * PLS text. It also covers expanding playlist-type tracks from assets, and how next, previous and
 * shuffle move the current index under each repeat and shuffle mode. Most lists come from the list
 * helper with made-up file names.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlists rest on: saving and reading back, expansion, play order and repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i gets file "ti.wav", title "Track i" and type "audio"; the descriptions array passed
     * is empty while the other three have tracks entries.
     */
    private static Playlist list(int tracks, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "audio";
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "name").withTracks(files, titles, new String[0], types);
        b.repeatMode = repeat;
        return b.build();
    }

    @Test
    public void jsonRoundTripKeepsTracksModesAndIndex() throws Exception {
        Playlist p = list(3, Playlist.RepeatMode.ALL_TRACKS);
        p.activityClassName = "Screen";
        p.getItem(1).artist = "Artist";
        // The index is set last so the saved JSON holds index 2.
        p.setCurrentIndex(2);
        new Playlist.PlaylistLoader(p).write(RuntimeEnvironment.getApplication(), "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "p.json");
        assertFalse(loader.isFailed());
        // The loader's timestamp is the save time, less than a minute before now.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist back = loader.read(RuntimeEnvironment.getApplication());
        assertEquals("id", back.id);
        assertEquals("Screen", back.activityClassName);
        assertEquals(3, back.size());
        assertEquals("Artist", back.getItem(1).artist);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        // The copy read back counts as the same playlist but not as shared with the original
        // object.
        assertTrue(back.isSamePlaylist(p));
        assertFalse(back.isSharedWith(p));
    }

    @Test
    public void aCorruptFileFailsWithoutThrowing() throws Exception {
        // Mode 0 is MODE_PRIVATE, writing bad.json under the app's files, the same name load is
        // then given.
        try (java.io.FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "bad.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void playlistFilesExpandIntoTheirEntries() throws Exception {
        // The M3U has an #EXTINF title, a blank line that is skipped and a bare relative name; the
        // bare entry takes its own name as title and is an asset.
        String m3u = "#EXTM3U\n#EXTINF:12,First\nhttp://h/a.mp3\n\nsecond.wav\n";
        List<AudioItem> items = Playlist.PlaylistBuilder.parsePlaylistFile(new BufferedReader(new StringReader(m3u)), "d");
        assertEquals(2, items.size());
        assertEquals("First", items.get(0).title);
        assertEquals("http://h/a.mp3", items.get(0).uri);
        assertEquals("second.wav", items.get(1).title);
        assertTrue(items.get(1).isAsset());

        // A PLS entry takes its uri from File1 and its title from Title1.
        String pls = "[playlist]\nNumberOfEntries=1\nFile1=http://h/live\nTitle1=Live\nLength1=-1\n";
        items = Playlist.PlaylistBuilder.parsePlaylistFile(new BufferedReader(new StringReader(pls)), "d");
        assertEquals(1, items.size());
        assertEquals("Live", items.get(0).title);
        assertEquals("http://h/live", items.get(0).uri);
    }

    @Test
    public void anAssetPlaylistIsExpandedAndAMissingOneGivesNothing() {
        // a.wav, plus two entries from sample_playlist.m3u and none from the missing none.m3u,
        // makes 3 items; the third is the m3u's second entry.
        Playlist p = new Playlist.PlaylistBuilder("id", "n").withTracks(new String[]{"a.wav", "sample_playlist.m3u", "none.m3u"},
                new String[]{"A", "P", "N"}, new String[]{"", "", ""}, new String[]{"audio", "playlist", "playlist"}).build();
        assertEquals(3, p.size());
        assertEquals("Sample list track 2", p.getItem(2).title);
        // The Audio570993 arrays hold an expandable track and the Audio570981 arrays do not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio570993_track_types, R.array.Audio570993_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio570981_track_types, R.array.Audio570981_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With OFF, next at the last index and previous at index 0 both return false, and next
        // leaves the index at 2.
        Playlist off = list(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist one = list(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on END_OF_TRACK; a MANUAL next still moves from 1 to 2.
        assertTrue(one.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes 2 → 0 and previous goes 0 → 2.
        assertTrue(all.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        // checkState reports true after these moves and false on the immediate second call.
        assertTrue(Playlist.checkState());
        assertFalse(Playlist.checkState());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
        // Eight tracks with index 5 current and seeded as seen. Each MANUAL next must add a new
        // index, and when next returns false all 8 must have been visited, so the order covers
        // every other track once.
        Playlist p = list(8, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        seen.add(5);
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(seen.add(p.getCurrentIndex()));
            order.add(p.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        // Back in SEQUENTIAL, next from index 3 goes to 4 and no longer follows the shuffled
        // order.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, p.getCurrentIndex());
    }
}
