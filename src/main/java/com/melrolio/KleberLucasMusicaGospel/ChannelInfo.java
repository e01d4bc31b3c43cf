package com.melrolio.KleberLucasMusicaGospel;

import android.content.Context;

/** The app's channels: it has one, named after the app, with id 0. */
public final class ChannelInfo {
    private ChannelInfo() {}

    /**
     * Always 0, whatever the context. getChannelName ignores the id it is given.
     */
    public static int getChannelId(Context context) { return 0; }

    public static String getChannelName(Context context, int channelId) {
        return context.getString(R.string.app_name);
    }
}
