/*
 * Drives AudioService through the two player screens and checks both the service state and what
 * the player bar shows. Each test builds a screen and calls host.settle to let queued work run. It
 * then acts on rows, bar buttons, menu items or hand-built intents, and reads the service as
 * host.audio. advance moves the main looper clock so that timed work can fire: preparation,
 * position updates and the paused blink. host.listen returns lists of broadcasts that the
 * assertions read by index, so each list is created before the action that sends to it.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.melrolio.KleberLucasMusicaGospel.ScreensTest.row;
import static com.melrolio.KleberLucasMusicaGospel.ScreensTest.text;

/** Playback through AudioService and the player bar of both screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix shared by the action and extra names in these tests, joined with a suffix as in P +
     * "broadcast.ERROR".
     */
    private static final String P = "com.melrolio.KleberLucasMusicaGospel.";

    /**
     * Not final because aPlayForAListNotHeldYetLoadsItThenPlays replaces it with a new AppHost
     * partway through.
     */
    private AppHost host = new AppHost();

    /**
     * Runs the main looper tasks that fall due within ms of fake time, so delayed posts fire
     * without real waiting.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tappingARowPlaysItAndTheBarFollows() {
        // Every data source reports a 65000 ms length and takes 300 ms to prepare, so the total
        // reads 0:00 until advance(300), then 65000 ms = 65 s = "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 300));
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        row(a, 0).performClick();
        host.settle();
        // Right after the click, preparation has not finished, so the duration is still -1 and the
        // total time shows "0:00".
        assertEquals(AudioService.PlaybackState.Preparing, host.audio.getState());
        assertEquals(-1, host.audio.getDuration());
        assertEquals("0:00", text(a, R.id.time_total));
        assertEquals("Sample track 1", text(a, R.id.track_title));

        advance(300);
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());
        assertEquals("1:05", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // 2500 ms of play shows as "0:02", so the current-time label counts whole seconds only.
        advance(2500);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopNextPreviousAndSeek() {
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        // Item 1 of this screen's list is streamed, as the isStreaming assertion checks.
        a.onPlaylistItemClick(1);
        host.settle();
        assertTrue(host.audio.isStreaming());

        a.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // While paused, the current-time view toggles its visibility, and comparing before and
        // after 500 ms catches one toggle whichever state it started in.
        int before = time.getVisibility();
        advance(500);
        assertNotEquals(before, time.getVisibility());

        a.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        // Resuming leaves the time view visible even if the blink had just hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next and prev are checked by the current item's title, and the two prev clicks are
        // settled together.
        a.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Sample live stream", host.audio.getCurrentItem().title);
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("Sample track 3", host.audio.getCurrentItem().title);

        // Listening starts before the seek, so the broadcast the seek sends is element 0.
        List<Intent> moved = host.listen(P + "broadcast.POSITION_CHANGED");
        SeekBar seek = a.findViewById(R.id.seekbar);
        // Calls the bar's listener directly, as a user drag to 1500 ms would (fromUser true). The
        // label changes at once to "0:01", but the service position and the broadcast are only
        // seen after settle.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1500, true);
        assertEquals("0:01", text(a, R.id.time_current));
        host.settle();
        assertEquals(1500, host.audio.getCurrentPosition());
        assertEquals(1500, moved.get(0).getIntExtra(P + "extra.SEEK_POSITION", 0));

        // Stopping also clears the title view to an empty string.
        pickStop(a);
        assertTrue(host.audio.isStopped());
        assertEquals("", text(a, R.id.track_title));
    }

    /**
     * Selects the stop item as the options menu would, then settles so the service handles it.
     */
    private void pickStop(Audio570993 a) {
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
        host.settle();
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        // With no repeat mode set, the item at index 1 ends within 2100 ms and play moves to the
        // live stream; when that ends too, the service stops.
        a.onPlaylistItemClick(1);
        host.settle();
        advance(2100);
        assertEquals("Sample live stream", host.audio.getCurrentItem().title);
        advance(2100);
        assertTrue(host.audio.isStopped());

        // ONE_TRACK replays the same item at its end, so after 2100 ms the live stream is still
        // current and playing.
        host.audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        a.onPlaylistItemClick(2);
        host.settle();
        advance(2100);
        assertTrue(host.audio.isPlaying());
        assertEquals("Sample live stream", host.audio.getCurrentItem().title);

        // ALL_TRACKS wraps past the last item back to "Sample track 1".
        host.audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        advance(2100);
        assertEquals("Sample track 1", host.audio.getCurrentItem().title);
    }

    @Test
    public void comingBackAdoptsTheServiceListAndTheOtherScreenIgnoresIt() {
        ActivityController<Audio570993> controller = Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        // Item 3 plays while this screen goes to the background. A second screen built meanwhile
        // shows "No track" and a play button, so it does not take on the service's list.
        controller.get().onPlaylistItemClick(3);
        host.settle();
        controller.pause().stop();
        host.settle();
        Audio570981 other = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        assertEquals("No track", text(other, R.id.track_title));
        assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());

        // On return, the screen's playlist field is the same object the service holds
        // (assertSame), and the bar shows the playing title with pause visible.
        controller.restart().start().resume();
        host.settle();
        Audio570993 back = controller.get();
        assertSame(host.audio.getPlaylist(), AppHost.field(back, "playlist"));
        assertEquals("Sample list track 1", text(back, R.id.track_title));
        assertEquals(View.VISIBLE, back.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aPlayForAListNotHeldYetLoadsItThenPlays() {
        ActivityController<Audio570993> first = Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        // Destroys the first screen and starts over with a new AppHost, so the service holds no
        // playlist when PLAY arrives.
        first.pause().stop().destroy();
        host.settle();
        host = new AppHost();
        Intent load = Audio570993_PlaylistManager.createLoadIntent(host.app, "Audio570993_playlist.json");
        // The PLAY intent carries a track index, the id of a list not yet loaded, the manager
        // prefix, a title to show meanwhile, and a PendingIntent that starts the load.
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 4)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio570993/playlist_1")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio570993_PlaylistManager.getPackagePrefix())
                .putExtra(P + "extra.TITLE", "Sample list track 2")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0));
        host.run(play);
        // Before settling, the title is already shown while the playlist is still null; after the
        // load the status is FRESH and play starts at index 4.
        assertEquals("Sample list track 2", host.audio.getNowPlayingText());
        assertNull(host.audio.getPlaylist());
        host.settle();
        assertEquals(PlaylistStatus.FRESH, Audio570993_PlaylistManager.readStatus(host.app));
        assertTrue(host.audio.isPlaying());
        assertEquals(4, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayWaitingForAListIsHandedItsExpansion() {
        String manager = P + "Audio570981.PlaylistManager.", x = P + "PlaylistManager.extra.";
        // The manager holds only an empty list under the requested id, and the load names a file
        // that does not exist, so after PLAY the service still has no playlist.
        Audio570981_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio570981/playlist_0", "name").build());
        Intent load = Audio570981_PlaylistManager.createLoadIntent(host.app, "not_saved_yet.json");
        host.run(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 4)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio570981/playlist_0")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0)));
        host.settle();
        assertNull(host.audio.getPlaylist());
        // EXPAND with the Audio570993 arrays fills that list to 5 items, and the waiting PLAY then
        // starts at index 4, "Sample list track 2".
        host.run(new Intent(manager + "action.EXPAND", null, host.app, Audio570981_PlaylistManager.class)
                .putExtra(x + "FILES_RES_ID", R.array.Audio570993_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audio570993_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio570993_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio570993_track_types));
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals(5, host.audio.getPlaylist().size());
        assertEquals("Sample list track 2", host.audio.getCurrentItem().title);
    }

    @Test
    public void anUnplayableTrackReportsItsError() {
        // Opening the live stream's URL throws IOException, so the service stops and puts the
        // track title into both the ERROR broadcast and the bar.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException("no station"));
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        // Registered before the click, so the first error sent is element 0.
        List<Intent> errors = host.listen(P + "broadcast.ERROR");
        a.onPlaylistItemClick(2);
        host.settle();
        assertTrue(host.audio.isStopped());
        assertEquals("Unable to play Sample live stream", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Unable to play Sample live stream", text(a, R.id.track_title));
    }
}
