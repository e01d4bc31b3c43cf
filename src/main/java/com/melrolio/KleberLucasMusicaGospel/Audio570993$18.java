/*
 * Opens the track-info dialog for one item with only its title and description, blanking the other
 * fields, after it removes the progress dialog and clears the pending request.
 */
package com.melrolio.KleberLucasMusicaGospel;

final class Audio570993$18
        implements Runnable {

    Audio570993$18(Audio570993 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio570993.GETTING_TRACK_INFO_DIALOG_ID);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // Blanked like the null-result path, so no values from an earlier item show.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio570993.TRACK_INFO_DIALOG_ID);
    }

    private final Audio570993 outer;
    private final AudioItem item;
}
