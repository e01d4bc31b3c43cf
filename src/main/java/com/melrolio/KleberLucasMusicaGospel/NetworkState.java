/*
 * Both checks look up the active network through the application context Playlist.appContext
 * supplies, and answer false when there is no context, no ConnectivityManager or no active
 * network.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online, and on Wi-Fi, as the ConnectivityManager reports. */
public final class NetworkState {
    private NetworkState() {}

    private static NetworkInfo activeNetwork() {
        Context context = Playlist.appContext(null);
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // A Wi-Fi network that is still connecting, or any other connected network type, gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
