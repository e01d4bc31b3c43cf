package com.melrolio.KleberLucasMusicaGospel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset path or a URL, with its title, description and tags. It is
 * handed to services and saved in instance state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /** The kinds named in the track types arrays: "audio" (a file), "stream" (live) and "playlist". */
    public enum TrackType {
        /**
         * Unknown names fall back to AUDIO. Matching ignores case.
         */
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() { return this == STREAM; }

        static TrackType fromName(String name) {
            for (TrackType t : values()) if (t.name().equalsIgnoreCase(name)) return t;
            return AUDIO;
        }
    }

    /**
     * Shared by every caller, and its fields are public, so it must not be modified.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() { return EMPTY; }

    /** A path inside the app's assets, as opposed to a URL. */
    public boolean isAsset() { return uri != null && uri.length() > 0 && !uri.contains("://"); }

    /**
     * Only plain http and https URLs count, and the prefix check is case-sensitive.
     */
    public boolean isDownloadable() { return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")); }

    public boolean hasShareableUri() { return isDownloadable(); }

    /**
     * Compares uri and title only. The description and tags play no part.
     */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) { return a != null && a.matches(b); }

    private static boolean equal(String a, String b) { return a == null ? b == null : a.equals(b); }

    @Override
    public int describeContents() { return 0; }

    /**
     * The write order must match the read order in CREATOR. type must be non-null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type stays null until it is read last. valueOf needs the exact enum name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
