/*
 * Opens the track-info dialog through a row's context menu and checks the fields the activity
 * fills. A live row gets its status from the local station's /7.html, while files and assets get
 * tags from Robolectric's shadow MediaMetadataRetriever; when a lookup fails, the tests check the
 * fallback text and lastBadUrl. Other tests replace the AsyncTask executor to cancel the progress
 * dialog or close the screen mid-lookup. They also check that a rotation brings the dialog back.
 * StreamInfo.parse is tested on its own.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.melrolio.KleberLucasMusicaGospel.ScreensTest.pickFromRowMenu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/** The track-info dialog of both screens, with the station stand-in serving the live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private StationServer station;

    /**
     * liveFile picks the asset that /live loops, and its name without extension becomes the
     * station's current song; an empty name gives an empty song.
     */
    private void station(String liveFile) throws Exception {
        station = new StationServer(8765, new File("src/main/assets"), liveFile).start();
    }

    /**
     * Runs after every test, even after a failed assertion, freeing port 8765; tests that start no
     * station leave the field null.
     */
    @After
    public void stopStation() {
        if (station != null) station.stop();
    }

    private static String dialogTitle(android.app.Activity a) {
        // In these tests dialog id 2 is the track-info dialog and id 3 the progress dialog shown
        // during a lookup.
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info.isShowing());
        return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void aLiveStreamShowsTheStationStatus() throws Exception {
        station("sample_tone_1.wav");
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        pickFromRowMenu(a, 2, "Track info");
        host.settle();
        // The expected text joins its lines with the platform separator, so the comparison uses
        // the same one.
        String nl = System.getProperty("line.separator");
        // Nothing has opened /live, so the status line reads 0,1,0,32,0,128,sample tone 1. That
        // gives Online, 0 listeners and 0 unique, peak 0, max 32 and 128 kbps, and the song is
        // shown under the title after a blank line.
        assertEquals("Sample live stream" + nl + nl + "sample tone 1", dialogTitle(a));
        assertEquals("Online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl + "Max listeners: 32" + nl
                + "Bitrate: 128 kbps", a.trackInfoShoutcast);
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void aStationWithoutASongIsNotAskedAgain() throws Exception {
        // With no song in the status line, the activity records the live URL in lastBadUrl. The
        // second pick then fills no station status and shows the title alone.
        station("");
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        pickFromRowMenu(a, 2, "Track info");
        host.settle();
        assertTrue(a.trackInfoShoutcast.startsWith("Online"));
        assertEquals("http://localhost:8765/live", a.lastBadUrl);

        pickFromRowMenu(a, 2, "Track info");
        host.settle();
        assertEquals("", a.trackInfoShoutcast);
        assertEquals("Sample live stream", dialogTitle(a));
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        station("sample_tone_1.wav");
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        List<Runnable> queued = new ArrayList<>();
        // Queued tasks are held back, so the lookup has not run when the progress dialog is
        // cancelled. Running them afterwards checks that a cancelled lookup opens no info dialog.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        pickFromRowMenu(a, 2, "Track info");
        host.settle();
        TrackInfoTask<?, ?, ?> task = a.trackInfoTask;
        shadowOf(a).getDialogById(3).cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrackItem);
        queued.forEach(Runnable::run);
        host.settle();
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void closingTheScreenDropsARunningLookupWithoutADialog() throws Exception {
        station("sample_tone_1.wav");
        ActivityController<Audio570981> controller = Robolectric.buildActivity(Audio570981.class).setup();
        host.settle();
        // The executor drops every task, so the lookup never finishes; destroying the screen must
        // then leave no info dialog behind.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pickFromRowMenu(controller.get(), 2, "Track info");
        host.settle();
        controller.pause().stop().destroy();
        host.settle();
        assertFalse(controller.get().showingTrackInfo);
        assertNull(shadowOf(controller.get()).getDialogById(2));
    }

    @Test
    public void anAssetShowsItsTagsAndAMissingOneItsOwnText() {
        // Every file descriptor opened for metadata maps to the data source "asset", so any asset
        // row reads these three tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Tone Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "2001");
        ActivityController<Audio570993> controller = Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        Audio570993 a = controller.get();
        pickFromRowMenu(a, 0, "Track info");
        host.settle();
        assertEquals("Sample track 3", dialogTitle(a));
        assertEquals("Tone Artist", a.trackInfoArtist);
        assertEquals("Tone Album", a.trackInfoAlbum);
        assertEquals("2001", a.trackInfoYear);
        assertEquals("A tone in the app", a.trackInfoDescription);

        // the dialog and its fields come back after a rotation
        controller.recreate();
        host.settle();
        Audio570993 rotated = controller.get();
        // The restored dialog belongs to the rebuilt activity, so it is fetched as the latest
        // dialog rather than by id on the old one.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Sample track 3", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Album", ((TextView) restored.findViewById(R.id.album_text)).getText().toString());

        Playlist list = AppHost.field(rotated, "playlist");
        // Row 3 is pointed at a file that does not exist, with the flag cleared before the pick.
        // The test then expects empty tags, the uri kept as lastBadUrl, and the title still shown.
        list.getItem(3).uri = "missing.wav";
        rotated.showingTrackInfo = false;
        pickFromRowMenu(rotated, 3, "Track info");
        host.settle();
        assertEquals("Sample list track 1", dialogTitle(rotated));
        assertEquals("", rotated.trackInfoArtist);
        assertEquals("missing.wav", rotated.lastBadUrl);
    }

    @Test
    public void aRemoteFileShowsTheTagsReadFromItsUrl() {
        // The shadow keys metadata by data source, so only a retriever given exactly this URL
        // reads the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/sample_tone_2.wav"),
                METADATA_KEY_ARTIST, "Remote Artist");
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        pickFromRowMenu(a, 1, "Track info");
        host.settle();
        assertEquals("Sample track 2", dialogTitle(a));
        assertEquals("Remote Artist", a.trackInfoArtist);
    }

    @Test
    public void theStatusLineIsParsedOrRefused() {
        // Fields come in the order current, status, peak, max, unique, bitrate, song. The HTML
        // wrapper is removed, and the song keeps the commas found after the sixth field.
        StreamInfo full = StreamInfo.parse("<html><body>3,1,7,100,2,64,Song, with a comma</body></html>");
        assertEquals(3, full.currentListeners);
        assertEquals(1, full.status);
        assertEquals(7, full.peakListeners);
        assertEquals(100, full.maxListeners);
        assertEquals(2, full.uniqueListeners);
        assertEquals(64, full.bitrate);
        assertEquals("Song, with a comma", full.getCurrentSong());

        // Six fields and no song give an empty current song.
        StreamInfo shortLine = StreamInfo.parse("0,0,0,10,0,128");
        assertEquals(0, shortLine.status);
        assertEquals("", shortLine.getCurrentSong());

        // A line without six numeric fields parses to null.
        assertNull(StreamInfo.parse("<html><body>Not found</body></html>"));
        assertNull(StreamInfo.parse("a,b,c,d,e,f,g"));
    }
}
