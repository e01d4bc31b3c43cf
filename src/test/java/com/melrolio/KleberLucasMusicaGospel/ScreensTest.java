/*
 * Drives the two screen activities under Robolectric through their own views, menus and click
 * handlers, then checks rows, toasts, shared preferences, started intents and the actions AppHost
 * records for each playlist manager. Audio570981 keeps a fixed three-row list. Audio570993 has its
 * manager load and expand its list, save it to a file, and expand it again only when that file is
 * old. Every test builds an activity with setup() and calls host.settle() before its first
 * assertion. The static helpers are shared, and TrackInfoTest imports pickFromRowMenu.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The two screens as the app joins them: opening, the playlist managers, modes, share, menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Prefix of the action names recorded for Audio570993's manager; the tests append LOAD or
     * EXPAND and compare against actionsRunBy.
     */
    private static final String MANAGER_993 = "com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.action.";

    /**
     * JUnit makes a new test instance per method, so each test gets its own AppHost; within one
     * test, ran is cleared to separate its phases.
     */
    private final AppHost host = new AppHost();

    static int rows(android.app.Activity a) {
        // Counts adapter items rather than laid-out views, so no layout pass is needed here.
        return ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view of a row, laid out as on a screen. */
    static View row(android.app.Activity a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // RecyclerView makes view holders only during layout, so the list is measured and laid out
        // at exactly 480x1200 first. A row below 1200 pixels would have no holder, and itemView
        // would then throw a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1200);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Builds a row's context menu as a long press does, and picks the item with the given title. */
    static void pickFromRowMenu(android.app.Activity a, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Filling a ContextMenuBuilder through the row view calls the same onCreateContextMenu a
        // long press would, without any touch events.
        row(a, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose title matches exactly is selected; if none matches, the test
            // fails with the row number.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                a.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no " + title + " in the menu of row " + row);
    }

    static Menu toolbarMenu(android.app.Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void fixedScreenOpensWithItsTracksAndNoTrack() {
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        assertEquals("Audio", a.getTitle().toString());
        // The fixed list has three rows, the third a live stream, and it is never expanded, so no
        // EXPAND action may appear.
        assertEquals(3, rows(a));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Sample live stream", adapter.getItem(2).title);
        assertTrue(adapter.getItem(2).type.isLiveStream());
        assertEquals("No track", text(a, R.id.track_title));
        assertFalse(host.actionsRunBy(Audio570981_PlaylistManager.class).contains(
                "com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void expandableScreenExpandsSavesThenReloadsFreshAndReexpandsStale() throws Exception {
        ActivityController<Audio570993> first = Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        // A first start finds no saved file, so the manager runs LOAD and then EXPAND; the
        // expanded list has five rows and adds the list track at index 3.
        assertEquals(Arrays.asList(MANAGER_993 + "LOAD", MANAGER_993 + "EXPAND"), host.actionsRunBy(Audio570993_PlaylistManager.class));
        assertEquals(5, rows(first.get()));
        assertEquals("Sample list track 1", ((Playlist) AppHost.field(first.get(), "playlist")).getItem(3).title);
        File saved = host.app.getFileStreamPath("Audio570993_playlist.json");
        assertTrue(saved.exists());
        first.pause().stop().destroy();
        host.settle();

        // Only the second screen's actions should count, so the record is cleared first; a fresh
        // saved file means that screen shows its five rows without EXPAND.
        host.ran.clear();
        ActivityController<Audio570993> second = Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        assertFalse(host.actionsRunBy(Audio570993_PlaylistManager.class).contains(MANAGER_993 + "EXPAND"));
        assertEquals(5, rows(second.get()));
        second.pause().stop().destroy();
        host.settle();

        // Ages the saved file by 2 × 86,400,000 ms, which is 48 hours, so the next start counts it
        // as stale and expands again. Only the first two actions are compared.
        PlaylistManagerTest.age(saved, 2 * 86400000L);
        host.ran.clear();
        Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        assertEquals(Arrays.asList(MANAGER_993 + "LOAD", MANAGER_993 + "EXPAND"),
                host.actionsRunBy(Audio570993_PlaylistManager.class).subList(0, 2));
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() {
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        MenuItem refresh = toolbarMenu(a).findItem(R.id.refresh);
        assertNotNull(refresh);

        host.ran.clear();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while the expansion is queued and
        // collapses once settle has run it.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(MANAGER_993 + "EXPAND", host.actionsRunBy(Audio570993_PlaylistManager.class).get(0));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The current playlist is cleared before the queued expansion runs, and the test then
        // expects the stored ERROR_EXPANDING status and a collapsed progress view.
        Audio570993_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio570993_PlaylistManager.readStatus(host.app));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void fixedScreenHasNoRefreshItem() {
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        assertNull(toolbarMenu(a).findItem(R.id.refresh));
    }

    @Test
    public void modeButtonsCycleStoreAndCheckTheMenu() {
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        // Repeat cycles from off to current track, then to all tracks, and back to off on the
        // third click. Shuffle toggles on with one click.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat mode is stored by enum name in the AudioActivity preferences and is also
        // pushed to the audio service.
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.melrolio.KleberLucasMusicaGospel.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        Menu menu = toolbarMenu(a);
        // Called directly so the check marks are refreshed from the current modes.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // A new screen applies the stored modes to its list.
        Audio570981 again = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        Playlist list = AppHost.field(again, "playlist");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);

        // Third click on repeat, from ALL_TRACKS, wraps the cycle back to off.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhenTheServiceHoldsAnotherList() {
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        // While the service holds a different list, next and previous only move this screen's
        // selection: two presses of next end at index 1, one press of previous returns to 0, and
        // nothing starts playing.
        host.audio.setPlaylist(new Playlist.PlaylistBuilder("other", "other").build());
        Playlist list = AppHost.field(a, "playlist");
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        assertEquals(1, list.getCurrentIndex());
        a.findViewById(R.id.prev).performClick();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void shareSendsTheTrackOrTheChannel() {
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        // A remote row shares its title and URL. Row 0, once given an artist and year, shares them
        // in parentheses after its title. The toolbar share item sends the channel name instead.
        pickFromRowMenu(a, 1, "Share");
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample track 2 http://localhost:8765/sample_tone_2.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        Playlist list = AppHost.field(a, "playlist");
        list.getItem(0).artist = "An artist";
        list.getItem(0).year = "2020";
        pickFromRowMenu(a, 0, "Share");
        assertEquals("Listening to Sample track 1 (An artist, 2020)", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Gospel Audio", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void expandableScreenSharesAlbumFirst() {
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        Playlist list = AppHost.field(a, "playlist");
        // On this screen the shared text puts album before artist, and row 0 here is Sample track
        // 3.
        list.getItem(0).artist = "An artist";
        list.getItem(0).album = "An album";
        pickFromRowMenu(a, 0, "Share");
        assertEquals("Listening to Sample track 3 (An album, An artist)", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoStopAndRotation() {
        ActivityController<Audio570993> controller = Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        Audio570993 a = controller.get();
        // Asking for the current track before anything has played only shows a toast.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Clicking row 0 starts playback, and the stop item stops it after the queued work runs.
        a.onPlaylistItemClick(0);
        host.settle();
        assertTrue(host.audio.isPlaying());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertTrue(host.audio.isStopped());

        // recreate destroys the activity and builds a new one from saved state. The test expects
        // the new instance to keep both track-info fields and the five rows.
        a.trackInfoTitle = "Kept title";
        a.trackInfoArtist = "Kept artist";
        controller.recreate();
        host.settle();
        Audio570993 rotated = controller.get();
        assertNotSame(a, rotated);
        assertEquals("Kept title", rotated.trackInfoTitle);
        assertEquals("Kept artist", rotated.trackInfoArtist);
        assertEquals(5, rows(rotated));
    }
}
