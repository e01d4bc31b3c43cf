/*
 * Copies the track info for one item into the outer screen's track-info fields and opens the
 * track-info dialog in place of the progress dialog. It clears trackInfoTask and pendingTrackItem
 * because that request is finished.
 */
package com.melrolio.KleberLucasMusicaGospel;

final class Audio570993$17
        implements TrackInfoCallback {

    Audio570993$17(Audio570993 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is dismissed before the info dialog opens, so both are never shown
        // together.
        outer.removeDialog(Audio570993.GETTING_TRACK_INFO_DIALOG_ID);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so that the dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(Audio570993.TRACK_INFO_DIALOG_ID);
    }

    private final Audio570993 outer;
    private final AudioItem item;
}
