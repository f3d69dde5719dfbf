package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize (play-services-ads): a banner size in density-independent
 * pixels.
 */
public class AdSize {

    /** The 300x250 rectangle. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
