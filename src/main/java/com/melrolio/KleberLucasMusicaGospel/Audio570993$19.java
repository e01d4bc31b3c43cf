package com.melrolio.KleberLucasMusicaGospel;

import android.widget.Toast;

final class Audio570993$19
        implements Runnable {

    Audio570993$19(Audio570993 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio570993 outer;
}
