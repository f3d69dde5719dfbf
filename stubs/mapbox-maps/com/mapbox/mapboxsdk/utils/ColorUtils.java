package com.mapbox.mapboxsdk.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Stand-in for the Mapbox Maps SDK's ColorUtils (the SDK's native renderer can't run here): turns
 * an ARGB colour into the rgba() string the style spec reads.
 */
public class ColorUtils {

    /**
     * Alpha maps to 0..1 with up to three decimals; Locale.US keeps a dot as the separator.
     */
    public static String colorToRgbaString(int color) {
        DecimalFormat alphaFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        alphaFormat.applyPattern("#.###");
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 255, (color >> 8) & 255, color & 255,
                alphaFormat.format(((color >> 24) & 255) / 255.0f));
    }
}
