package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' AdView (play-services-ads): a banner view that stays empty, the
 * ad service not being rebuilt (see BaseAdView).
 */
public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
