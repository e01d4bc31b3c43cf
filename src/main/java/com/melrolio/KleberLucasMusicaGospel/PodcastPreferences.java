package com.melrolio.KleberLucasMusicaGospel;

import android.content.Context;

/** The listener's player choice, kept in the app's default preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {}

    public static PodcastPlayerType getPlayerType(Context context) {
        // The package name plus "_preferences" is the file that the default shared preferences
        // use.
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PodcastPlayerType.STREAM.name());
        // valueOf throws on a stored name that matches no constant.
        return PodcastPlayerType.valueOf(name);
    }
}
