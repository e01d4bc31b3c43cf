package com.melrolio.KleberLucasMusicaGospel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: it loads and shows no ad. The screens
 * call it where the real network would fill their content ad slot.
 */
public final class AdManager {
    private AdManager() {}

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) container.removeAllViews();
    }

    public static void onRestart() {}
}
