/*
 * Drives AudioCacheService through AppHost, which runs each started intent in turn. Downloads come
 * from a StationServer on port 8765 that serves files from src/main/assets. Each test gets a fresh
 * AppHost and station through the field initializers and the constructor. The @After method stops
 * the station, so the next instance can take the same port. Results are checked through item
 * states, files on disk, the cache broadcasts collected in heard, and the intents recorded in
 * host.ran.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import station.StationServer;

/** The audio cache: downloads from the station stand-in, the cache files, and the screens' sync. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.melrolio.KleberLucasMusicaGospel.";
    private static final String CACHE = P + "AudioCache.broadcast.";

    private final AppHost host = new AppHost();
    private final StationServer station;
    /**
     * Registered in a field initializer after host, so it hears every cache broadcast from the
     * start of each test. heardActions strips the CACHE prefix before comparing.
     */
    private final List<Intent> heard = host.listen(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
            CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED");

    public CacheTest() throws Exception {
        // Port 8765 is the one every URL in these tests names. The station is started per test
        // instance and stopped in stopStation.
        station = new StationServer(8765, new File("src/main/assets"), "sample_tone_1.wav").start();
    }

    @After
    public void stopStation() {
        station.stop();
    }

    private static final String TONE = "http://localhost:8765/sample_tone_2.wav";

    private Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    private List<String> heardActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : heard) actions.add(i.getAction().substring(CACHE.length()));
        return actions;
    }

    @Test
    public void aDownloadLandsInTheCacheOnceAndHtmlIsRefused() throws Exception {
        List<Intent> progress = host.listen(P + "FileDownloader.broadcast.PROGRESS");
        // run executes only the DOWNLOAD intent, so the item is still QUEUED. settle then runs the
        // downloader intents the service started.
        host.run(download(TONE));
        assertEquals(CacheItem.CacheState.QUEUED, host.cache.getItem(TONE).state);
        host.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItem(TONE).state);
        assertTrue(host.cache.isInCache(TONE));
        File file = new File(host.cache.getPath(TONE));
        assertEquals(new File("src/main/assets/sample_tone_2.wav").length(), file.length());
        // Looking up the path by the item's stored filename gives the same file as looking it up
        // by URL.
        assertEquals(file.getPath(), host.cache.getPath(host.cache.getItem(TONE).filename));
        // The last PROGRESS broadcast reports the full file size as both bytes done and total.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(file.length(), last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.length(), last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        host.run(download(TONE));
        host.settle();
        // A second request for a cached file broadcasts ALREADY_IN_CACHE and leaves the state
        // READY instead of downloading again.
        assertEquals(CacheItem.CacheState.READY, host.cache.getItem(TONE).state);

        String page = "http://localhost:8765/7.html";
        host.run(download(page));
        host.settle();
        // The status page is served as text/html, so the download is refused. The item is in ERROR
        // and no file is left at its path.
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(page).state);
        assertFalse(new File(host.cache.getPath(page)).exists());
        // Exactly three broadcasts arrive, in this order.
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"), heardActions());
        assertEquals("Download failed: text/html", heard.get(2).getStringExtra(P + "extra.FILE"));
        // the request for a file already cached started no download, so the failed one was the last
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void offlineNothingIsQueued() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, downloadItem returns false at once and adds no item.
        assertTrue(host.cache.downloadItem(TONE, false, false, null) == false);
        host.settle();
        assertFalse(host.cache.hasItem(TONE));
        // No FileDownloader intent was run, which is checked over every intent settle ran.
        assertTrue(host.actionsRunBy(FileDownloader.class).isEmpty());
    }

    @Test
    public void downloadAndPlayPlaysFromTheCache() {
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(11);
        // The asserts below show this menu item's effect: the track ends up cached and is played
        // from the cache rather than streamed.
        a.onContextItemSelected(item);
        host.settle();
        assertTrue(host.cache.isInCache("http://localhost:8765/sample_tone_1.wav"));
        assertTrue(host.audio.isPlaying());
        assertFalse(host.audio.isStreaming());
        assertEquals("Sample track 4", host.audio.getCurrentItem().title);
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        String live = "http://localhost:8765/live";
        // download only starts a FileDownloader intent. It is taken off the queue here and run by
        // hand on a worker thread, so the cancel can arrive in the middle of the transfer.
        host.cache.download(live);
        Intent request = shadowOf(host.app).getNextStartedService();
        // cancelDownload starts a second intent. It reaches the same downloader through
        // onStartCommand while onHandleIntent is still running.
        host.cache.cancelDownload(live);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // The test relies on the transfer of /live still running after this pause, when the cancel
        // is delivered.
        Thread.sleep(700);
        downloader.onStartCommand(cancel, 0, 2);
        // Waits at most five seconds. If the worker were still alive after that, the cancel did
        // not stop the transfer.
        worker.join(5000);
        assertFalse(worker.isAlive());
        host.settle();
        // Once settled, the item is CANCELLED and no file remains at its path.
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(live).state);
        assertFalse(new File(host.cache.getPath(live)).exists());
    }

    @Test
    public void deletingRemovesTheFileOrReportsWhy() {
        host.run(download(TONE));
        host.settle();
        File file = new File(host.cache.getPath(TONE));
        assertTrue(host.cache.deleteItem(TONE));
        host.settle();
        assertFalse(file.exists());
        assertFalse(host.cache.isInCache(TONE));
        // Index 1 is checked because the first download's DOWNLOADED broadcast comes before
        // DELETED.
        assertEquals("DELETED", heardActions().get(1));

        host.run(download(TONE));
        host.settle();
        file.delete();
        // A non-empty directory now sits at the file's path. Deleting it fails, so the ERROR
        // broadcast names that path.
        assertTrue(new File(file, "blocker").mkdirs());
        host.cache.deleteItem(TONE);
        host.settle();
        Intent error = heard.get(heard.size() - 1);
        assertEquals(CACHE + "ERROR", error.getAction());
        assertEquals("Unable to delete " + file.getPath(), error.getStringExtra(P + "extra.ERROR_MESSAGE"));

        // a deletion that ends after the service is gone
        new File(file, "blocker").delete();
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the deletion's task runs only after onDestroy. The
        // next AppHost restores the run-at-once executor.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        assertTrue(host.cache.deleteItem(TONE));
        host.cache.onDestroy();
        queued.forEach(Runnable::run);
        host.settle();
        assertFalse(file.exists());
        // The deletion still removes the file and broadcasts DELETED after the service is gone.
        assertEquals("DELETED", heardActions().get(heardActions().size() - 1));
    }

    @Test
    public void itemsSetBeforeTheFirstCacheFileAreKept() {
        // An item set before any cache file is chosen must survive setCurrentFile, both at once
        // and after the file's load settles.
        host.cache.setItemState("http://h/early.mp3", CacheItem.CacheState.QUEUED);
        host.cache.setCurrentFile("new_cache.dat");
        assertTrue(host.cache.hasItem("http://h/early.mp3"));
        host.settle();
        assertTrue(host.cache.hasItem("http://h/early.mp3"));
    }

    @Test
    public void saveAndLoadTheCacheFileAndSwitchFiles() {
        host.cache.setCurrentFile("audio_cache.dat");
        host.settle();
        // Index 42, PAUSED and the in-cache flag are read back later from the saved file in a
        // fresh host.
        host.cache.setItemIndexAndState("http://h/a.mp3", 42, CacheItem.CacheState.PAUSED);
        host.cache.setItemFlag("http://h/a.mp3", true);
        // With ONLY_IF_CHANGED, this first save writes audio_cache.dat and broadcasts SAVED. The
        // repeat below, with nothing changed, starts no AudioCacheSaver intent.
        host.run(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(heardActions().contains("SAVED"));

        // Clears the record, so actionsRunBy sees only the second save's intents.
        host.ran.clear();
        host.run(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertTrue(host.actionsRunBy(AudioCacheSaver.class).isEmpty());

        host.cache.setCurrentFile("other.dat");
        host.settle();
        // After switching files, none of the first file's items remain in the service.
        assertFalse(host.cache.hasItem("http://h/a.mp3"));

        // A second AppHost clears the static cache maps, so the item can only come back from the
        // saved file.
        AppHost fresh = new AppHost();
        fresh.run(new Intent(P + "AudioCache.action.LOAD_CACHE", null, fresh.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        fresh.cache.setCurrentFile("audio_cache.dat");
        fresh.settle();
        CacheItem item = fresh.cache.getItem("http://h/a.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(42, item.index);
        // The earlier setItemFlag(true) is read back as inCache.
        assertTrue(item.inCache);
    }

    @Test
    public void aSectionCacheIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState("http://h/old.mp3", CacheItem.CacheState.DOWNLOADED);
        // The map is saved under a section cache name, which mergeAndDelete then reads.
        old.save(host.app, "Audio570993_cache.dat");
        host.cache.setCurrentFile("audio_cache.dat");
        host.cache.setItemState("http://h/new.mp3", CacheItem.CacheState.QUEUED);
        host.cache.mergeAndDelete("Audio570993_cache.dat");
        host.settle();
        assertTrue(host.cache.hasItem("http://h/old.mp3"));
        assertTrue(host.cache.hasItem("http://h/new.mp3"));
        // Both items are present and the source file is gone after the merge.
        assertFalse(host.app.getFileStreamPath("Audio570993_cache.dat").exists());

        old.save(host.app, "Audio570993_cache.dat");
        host.ran.clear();
        // The same file saved again is not merged a second time: no AudioCacheLoader intent runs.
        host.cache.mergeAndDelete("Audio570993_cache.dat");
        host.settle();
        assertTrue(host.actionsRunBy(AudioCacheLoader.class).isEmpty());
    }

    @Test
    public void aMissingMergeSourceIsRememberedWithoutAnError() {
        host.cache.mergeAndDelete("Audio570981_cache.dat");
        host.settle();
        assertFalse(heardActions().contains("ERROR"));
        // A missing source gives no ERROR broadcast. Its name is remembered in the
        // AudioCacheService preferences as notfound_ followed by the file name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Audio570981_cache.dat", false));
    }

    @Test
    public void aDownloadFinishingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        host.cache.setCurrentFile("first.dat");
        host.settle();
        host.cache.download(TONE);
        Intent request = shadowOf(host.app).getNextStartedService();
        // The download is requested while first.dat is current and runs only after the switch to
        // second.dat.
        host.cache.setCurrentFile("second.dat");
        host.run(request);
        host.settle();
        // The finish goes through a single SET_DOWNLOADED AudioCacheUpdater intent. Loading
        // first.dat directly shows the item was recorded there.
        assertEquals(List.of(P + "AudioCacheUpdater.action.SET_DOWNLOADED"), host.actionsRunBy(AudioCacheUpdater.class));
        AudioCacheMap first = AudioCacheMap.load(host.app, "first.dat");
        assertTrue(first.isInCache(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(TONE));
        assertTrue(heardActions().contains("DOWNLOADED"));
    }

    @Test
    public void theScreensSyncTheCacheWithTheDiskAndThePlayer() {
        String remote = "http://localhost:8765/sample_tone_1.wav";
        host.cache.setCurrentFile("audio_cache.dat");
        host.cache.setItemFlag(remote, true);
        // remote is flagged as cached although it was never downloaded here, and tone 2 is marked
        // PLAYING with nothing playing. Opening the screen clears remote's flag.
        host.cache.setItemState("http://localhost:8765/sample_tone_2.wav", CacheItem.CacheState.PLAYING);
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        assertFalse(host.cache.isInCache(remote));

        a.onPlaylistItemClick(1);
        host.settle();
        Robolectric.buildActivity(Audio570981.class).setup();
        host.settle();
        // Opening the other screen sets the tone that was marked PLAYING to STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, host.cache.getItem("http://localhost:8765/sample_tone_2.wav").state);
        Robolectric.buildActivity(Audio570993.class).setup();
        host.settle();
        // Re-creating this screen marks remote, which the player is streaming, as STREAMING.
        assertEquals(CacheItem.CacheState.STREAMING, host.cache.getItem(remote).state);
    }

    @Test
    public void theMapMergesKeepsItsOwnAndEvictsTheOldest() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The first argument caps the map at two items. The listener records each evicted key
        // followed by its boolean, which is true here because the file existed and was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));
        map.setState("http://h/1.mp3", CacheItem.CacheState.PAUSED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("http://h/1.mp3", CacheItem.CacheState.ERROR);
        other.setState("http://h/2.mp3", CacheItem.CacheState.QUEUED);
        map.mergeFrom(other);
        // On merge, an item already in map keeps its own state (PAUSED over ERROR), while new
        // items are copied in.
        assertEquals(CacheItem.CacheState.PAUSED, map.getState("http://h/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("http://h/2.mp3"));

        File kept = new File(map.getPath("http://h/1.mp3"));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        map.setFlag("http://h/1.mp3", true);
        // A third item exceeds the cap, so 1.mp3, the first added, is evicted even though setFlag
        // touched it last, and its file is deleted.
        map.setState("http://h/3.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("http://h/1.mp3"));
        assertFalse(kept.exists());
        assertEquals(List.of("http://h/1.mp3true"), deleted);

        // A JSON round trip keeps the states and the generated file names.
        AudioCacheMap back = AudioCacheMap.fromJson(map.toJson());
        assertEquals(CacheItem.CacheState.QUEUED, back.getState("http://h/3.mp3"));
        assertEquals(map.getItem("http://h/2.mp3").filename, back.getItem("http://h/2.mp3").filename);
    }

    @Test
    public void theForegroundStaysUntilTheLastDownloadEnds() {
        host.cache.download(TONE);
        host.cache.download("http://localhost:8765/sample_tone_1.wav");
        // The repeated request for TONE still returns true. Two downloader intents are taken
        // below.
        assertTrue(host.cache.download(TONE));
        Intent first = shadowOf(host.app).getNextStartedService();
        Intent second = shadowOf(host.app).getNextStartedService();
        host.run(first);
        // Only the main looper is idled, not settle, so the second download has not run and the
        // service must still be in the foreground.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(shadowOf(host.cache).isForegroundStopped());
        host.run(second);
        host.settle();
        // The service leaves the foreground only after the last download ends.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }
}
