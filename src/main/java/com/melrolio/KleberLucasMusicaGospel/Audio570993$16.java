/*
 * Passes the result of a remote track lookup for one item to the outer screen's showTrackInfo. On
 * an error, only response codes -3 and -1 record the status text as outer.lastBadUrl, and other
 * codes are ignored.
 */
package com.melrolio.KleberLucasMusicaGospel;

final class Audio570993$16
        implements RemoteInfoTask.TrackListener {

    Audio570993$16(Audio570993 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResult(StreamInfo trackResult) {
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onTrackError(String statusText, int responseCode) {
        if (responseCode == -3 || responseCode == -1)
            outer.lastBadUrl = statusText;
    }

    private final Audio570993 outer;
    private final AudioItem item;
}
