package com.melrolio.KleberLucasMusicaGospel;

import java.util.Locale;

/** Formats a position in milliseconds as m:ss. */
public final class TimeFormatter {
    private TimeFormatter() {}

    public static String format(int ms) {
        // Negative positions show as 0:00, and minutes never roll into hours: 3725000 ms gives
        // "62:05".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
