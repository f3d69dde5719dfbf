package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' BaseAdView (play-services-ads). The ad service is not rebuilt:
 * the view stays empty. Size and ad unit id are each set once, and must both be set before
 * loadAd, as with the real banner; loadAd then finds no ad to show.
 */
public abstract class BaseAdView extends View {

    private AdSize adSize;
    private String adUnitId;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        if (this.adSize != null) {
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        }
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        }
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        Log.i("Ads", "no ad for " + adUnitId + " (" + adSize + "): ad service not rebuilt");
    }

    /** Takes the banner's size, as far as the parent allows; nothing before the size is set. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize == null ? 0 : (int) (adSize.width * density);
        int height = adSize == null ? 0 : (int) (adSize.height * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** Called from the host's onPause: the banner stops refreshing while paused. */
    public void pause() {
        setVisibility(INVISIBLE);
    }

    /** Called from the host's onResume, undoing pause. */
    public void resume() {
        setVisibility(VISIBLE);
    }

    /** Called from the host's onDestroy: the banner leaves its container and cannot be used again. */
    public void destroy() {
        if (getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
    }
}
