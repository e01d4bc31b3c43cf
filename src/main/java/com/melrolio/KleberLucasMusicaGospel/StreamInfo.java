package com.melrolio.KleberLucasMusicaGospel;

/**
 * A SHOUTcast station's status, read from its /7.html page, whose body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,currentSong
 * (status 1 when the source is on air; the song may itself hold commas).
 */
public class StreamInfo {
    /**
     * This single instance is returned for every failure, and callers test for it by identity. Its
     * fields are public, so writing to it would change every failure result.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String currentSong = "";

    public static StreamInfo empty() { return EMPTY; }

    public String getCurrentSong() { return currentSong; }

    /** Parses a status page; null when it is not one. */
    static StreamInfo parse(String page) {
        // Tags are stripped so that a page such as "<html><body>3,1,10,100,2,128,A,
        // B</body></html>" leaves the bare line.
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song, so the example above gives the song "A, B".
        String[] parts = body.split(",", 7);
        // Exactly six fields parse with an empty song; fewer fields, or any field that is not a
        // number, give null.
        if (parts.length < 6) return null;
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
            info.currentSong = parts.length > 6 ? parts[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
