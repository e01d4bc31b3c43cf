/*
 * Removes the progress dialog and shows a long toast saying that track info could not be fetched;
 * no track-info fields are changed.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.widget.Toast;

final class Audio570993$19
        implements Runnable {

    Audio570993$19(Audio570993 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio570993.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio570993 outer;
}
