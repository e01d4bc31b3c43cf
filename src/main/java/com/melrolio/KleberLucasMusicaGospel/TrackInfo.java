package com.melrolio.KleberLucasMusicaGospel;

/** The tags of an audio file. */
public class TrackInfo {
    /**
     * A plain holder; any field left unset stays null.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
