package com.melrolio.KleberLucasMusicaGospel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from the app's theme for the player controls. */
public final class ThemeUtils {
    private ThemeUtils() {}

    /** The resource id an attribute of the current theme points at, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the reference is not followed, so data is the resource id the
        // attribute names.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The text colour (android:textColorPrimary) of a theme style. */
    public static int getThemeTextColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
        // Falls back to white when the style does not set textColorPrimary.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** Icons take the text colour, slightly see-through. */
    public static int getIconColor(int textColor) {
        // Keeps the RGB and sets alpha to 0xdf (223 of 255), so 0xff112233 becomes 0xdf112233.
        return (textColor & 0x00ffffff) | 0xdf000000;
    }

    /** A dimmer tone of the text colour for the mode indicators; the accent when there is no text colour. */
    public static int getSecondaryColor(int textColor, int accentColor) {
        // Alpha 0x8a is 138 of 255. A textColor of 0 counts as no colour, even though it is
        // transparent black.
        return textColor == 0 ? accentColor : (textColor & 0x00ffffff) | 0x8a000000;
    }

    /**
     * Follows references to the final value, and gives black when the theme lacks the attribute.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }
}
