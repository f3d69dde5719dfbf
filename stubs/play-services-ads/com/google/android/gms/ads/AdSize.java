package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize (play-services-ads): a banner size in density-independent
 * pixels.
 */
public class AdSize {

    /** The 160x600 tall banner. */
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);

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
