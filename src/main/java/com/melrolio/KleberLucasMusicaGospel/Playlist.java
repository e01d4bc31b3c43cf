/*
 * Items are fixed once a list is built, while a separate list of item indexes decides where next
 * and previous go; shuffleMode only states the wish, and playOrder brings that index list into
 * line with it each time the list is walked. Moving the current index sets one static flag shared
 * by all lists, which a poller reads and clears through checkState. PlaylistBuilder collects track
 * rows, expands playlist-file rows into their entries, then copies its settings into a new list.
 * PlaylistLoader writes a list's settings and items as JSON; load and then read rebuild a SAVED
 * list from that file.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, the shuffle order and the repeat mode that
 * playback follows. Lists are built from the track resource arrays (PlaylistBuilder) or read back
 * from the JSON file a playlist manager saved (PlaylistLoader).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, SAVED }

    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** Set whenever a list's current index moves; read and cleared by checkState. */
    private static volatile boolean stateChanged;

    public String id;
    public String name;
    public String folder;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public int sortOrder;
    public float volume = 1f;
    public String title;
    public String author;
    public String description;
    public String imageUrl;

    /**
     * Kept as given, not copied; isSharedWith compares this reference.
     */
    private final List<AudioItem> items;
    /** Indexes into items in play order: identity when sequential, a permutation when shuffled. */
    private List<Integer> order = new ArrayList<>();
    private boolean shuffled;
    /**
     * -1 means no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        resetOrder();
    }

    /**
     * Rebuilds order as 0 to size-1, e.g. [0, 1, 2] for three items.
     */
    private void resetOrder() {
        shuffled = false;
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) {
        // Only a real change raises the flag, so setting the same index again is not reported.
        if (index != currentIndex) stateChanged = true;
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).matches(item)) return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }

    /** True when both lists play the same items in the same order object, so one shuffle serves both. */
    public boolean isSharedWith(Playlist other) { return other != null && other.items == items; }

    public boolean isSameObject(Object other) { return this == other; }

    /** A new random play order; the current track, if any, goes first. */
    public void shuffle() {
        resetOrder();
        Collections.shuffle(order);
        shuffled = true;
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position: with
            // current index 2, [3, 2, 0, 1] becomes [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The order next and previous follow, made to match the shuffle mode set on the list. */
    private List<Integer> playOrder() {
        // Runs on every move, so a change of shuffleMode takes effect at the next one; a list that
        // stays in SHUFFLE keeps its order rather than reshuffling.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
        if (shuffleMode == ShuffleMode.SEQUENTIAL && shuffled) resetOrder();
        return order;
    }

    /** Moves to the next track in play order; false when the list ends and repeat is off. */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // An end-of-track advance under ONE_TRACK keeps the same index and reports success, so the
        // track plays again; a MANUAL advance moves on as usual.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        List<Integer> play = playOrder();
        // With no current track indexOf gives -1, so play starts at the first position of the play
        // order.
        int pos = play.indexOf(currentIndex) + 1;
        if (pos >= play.size()) {
            // At the end, only ALL_TRACKS wraps to the first position; otherwise the index is left
            // as it was.
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = 0;
        }
        setCurrentIndex(play.get(pos));
        return true;
    }

    /** Moves to the previous track in play order; false at the start unless all tracks repeat. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> play = playOrder();
        int pos = play.indexOf(currentIndex) - 1;
        // No current track gives -1 - 1 = -2, which maps to the first position; a track really at
        // the first position gives -1 and goes to the wrap check below.
        if (pos == -2) pos = 0;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = play.size() - 1;
        }
        setCurrentIndex(play.get(pos));
        return true;
    }

    /** Reads and clears the flag that some list's current index moved since the last call. */
    public static boolean checkState() {
        // The flag is static, so a move in any list is reported once, to whichever caller checks
        // first.
        boolean changed = stateChanged;
        stateChanged = false;
        return changed;
    }

    /** True when the track types hold a playlist file, which has to be expanded into its entries. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The files array only bounds how many types are checked; its entries are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    static Context appContext(Context context) {
        // Without a context, the running Application found through ActivityThread is used; that
        // can be null, which NetworkState checks for.
        return context != null ? context.getApplicationContext() : ActivityThread.currentApplication();
    }

    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int sortOrder;
        public float volume = 1f;
        public String title;
        public String author;
        public String description;
        public String imageUrl;

        private final Context context;
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * withTracks sets started and build sets running while it works; cancelled is only checked
         * between tracks and is never cleared, so later builds stop at once too.
         */
        private volatile boolean started, running, cancelled;

        public PlaylistBuilder(Context context) { this.context = context; }

        /**
         * Has no context, so expanding a playlist from the assets falls back on appContext's
         * lookup.
         */
        public PlaylistBuilder(String id, String name) {
            this.context = null;
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return withTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Each row is {file, title, description, type}, read as t[0] to t[3] in build; a
                // missing title, description or type becomes "", and entries beyond files.length
                // are ignored.
                tracks.add(new String[]{files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : ""});
            }
            started = true;
            return this;
        }

        /** Makes the list; a playlist-file track is replaced by the entries it lists. */
        public Playlist build() {
            running = true;
            List<AudioItem> items = new ArrayList<>();
            for (String[] t : tracks) {
                if (cancelled) break;
                AudioItem.TrackType type = AudioItem.TrackType.fromName(t[3]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // A playlist row's own title is dropped; its description goes to every entry
                    // it expands into.
                    items.addAll(expand(t[0], t[2]));
                } else {
                    items.add(new AudioItem(t[1], t[2], t[0], type));
                }
            }
            Playlist p = new Playlist(items);
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.activityClassName = activityClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.sortOrder = sortOrder;
            p.volume = volume;
            p.title = title;
            p.author = author;
            p.description = description;
            p.imageUrl = imageUrl;
            // Shuffling here sets the shuffled flag, so playOrder keeps this order; the index is
            // still -1, so no track is moved to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            running = false;
            // The tracks stay in the builder, so build can run again on the same rows.
            started = false;
            return p;
        }

        /** Reads an .m3u or .pls file from the assets or a URL; an unreadable file gives no entries. */
        private List<AudioItem> expand(String file, String description) {
            List<AudioItem> result = new ArrayList<>();
            // A name containing :// is opened as a URL; anything else is an asset, under folder
            // when one is set, e.g. folder "lists" and file "a.m3u" open "lists/a.m3u".
            try (InputStream in = file.contains("://") ? new URL(file).openStream()
                    : appContext(context).getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + file : file)) {
                result = parsePlaylistFile(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), description);
            } catch (IOException e) {
                // result is assigned only after parsing finishes, so an error part-way through
                // still gives an empty list.
                e.printStackTrace();
            }
            return result;
        }

        static List<AudioItem> parsePlaylistFile(BufferedReader reader, String description) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            String pendingTitle = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // The title is everything after the first comma, e.g. "#EXTINF:123,Hymn" gives
                // "Hymn"; with no comma the whole line is taken. It names only the next plain
                // entry line.
                if (line.startsWith("#EXTINF:")) {
                    pendingTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.matches("(?i)Title\\d+=.*") && !result.isEmpty()) {
                    result.get(result.size() - 1).title = line.substring(line.indexOf('=') + 1);
                } else if (line.matches("(?i)File\\d+=.*")) {
                    // The N is ignored, so entries keep the order of their lines.
                    result.add(entry(line.substring(line.indexOf('=') + 1), null, description));
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                    result.add(entry(line, pendingTitle, description));
                    pendingTitle = null;
                }
            }
            return result;
        }

        private static AudioItem entry(String uri, String title, String description) {
            // Without a title the name is the last path segment, e.g. "dir/song.mp3" gives
            // "song.mp3"; with no slash, lastIndexOf gives -1 and the whole URI is used.
            String name = title != null ? title : uri.substring(uri.lastIndexOf('/') + 1);
            return new AudioItem(name, description, uri, AudioItem.TrackType.AUDIO);
        }

        public boolean isStarted() { return started; }

        public boolean isRunning() { return running; }

        public boolean isCancelled() { return cancelled; }

        public void cancel() { cancelled = true; }
    }

    /** Saves a list as JSON in the app's files dir and reads it back, with the time it was written. */
    public static class PlaylistLoader {
        public enum LoaderCancelState { NONE, CANCELLED }

        public volatile LoaderCancelState cancelState = LoaderCancelState.NONE;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading, saving, failed;

        public PlaylistLoader() { this(null); }

        public PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

        public void load(Context context, String filename) throws IOException {
            loading = true;
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] data = new byte[(int) in.getChannel().size()];
                int n = 0;
                // After a cancel the bytes read so far are still parsed; a cut-off text normally
                // fails there and marks failed.
                while (n < data.length && !isCancelled()) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) break;
                    n += r;
                }
                json = new JSONObject(new String(data, 0, n, StandardCharsets.UTF_8));
                // A missing timestamp also throws JSONException and marks failed, though json has
                // already been set by then.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /**
         * Needs json from a successful load; it builds a new list from that object each time it is
         * called.
         */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Item strings use optString without a fallback, so a field that is missing
                    // comes back as "" rather than null.
                    AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), o.optString("uri"),
                            AudioItem.TrackType.valueOf(o.optString("type", "AUDIO")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                // write drops null fields, because JSONObject.put with a null value removes the
                // key, and the null fallbacks here restore them as null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.source = PlaylistSource.SAVED;
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
                p.sortOrder = json.optInt("sortOrder");
                p.volume = (float) json.optDouble("volume", 1);
                p.title = json.optString("title", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                // Any saved index other than -1 also raises the static changed flag.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // Shuffled after the index is set, so the saved current track leads a new random
                // order; the earlier order itself was not saved.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            saving = true;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("sortOrder", playlist.sortOrder);
                o.put("volume", playlist.volume);
                o.put("title", playlist.title);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                // Only the items go out; the play order and the shuffled flag are not kept.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() { return cancelState == LoaderCancelState.CANCELLED; }

        public boolean isFailed() { return failed; }

        public boolean isLoading() { return loading; }

        public boolean isSaving() { return saving; }
    }
}
