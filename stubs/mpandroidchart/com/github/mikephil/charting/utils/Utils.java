package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Stand-in for MPAndroidChart's Utils (the library is not served): conversions between density
 * independent pixels and screen pixels, by the display metrics of the system resources.
 */
public abstract class Utils {

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /** dp to px: 10 dp on a density 2 screen gives 20 px. */
    public static float convertDpToPixel(float dp) {
        return dp * metrics().density;
    }

    /** px to dp: 20 px on a density 2 screen gives 10 dp. */
    public static float convertPixelsToDp(float px) {
        return px / metrics().density;
    }
}
