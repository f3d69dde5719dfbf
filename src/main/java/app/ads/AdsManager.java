/*
 * Initializes the Mobile Ads SDK when the shared instance is first built, and creates
 * medium-rectangle banners that are added to a given container and start loading at once.
 */
package app.ads;

import android.content.Context;
import android.os.RemoteException;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdsManager {

    public static AdsManager instance;

    // initializes the Mobile Ads SDK once per process
    public AdsManager(Context context) {
        MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
    }

    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    public AdView createBanner(Context currentContext, LinearLayout adContainer, String adUnitId){
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        AdRequest adRequest = requestBuilder.build();

        AdView bannerAdSquare = new AdView(
                currentContext
        );

        bannerAdSquare.setAdSize(AdSize.MEDIUM_RECTANGLE);
        bannerAdSquare.setAdUnitId(adUnitId);
        // The view goes into the container before loadAd, and the request carries no extra
        // settings. The returned view is the one now in the container, so the caller can manage it
        // later.
        adContainer.addView(bannerAdSquare);

        bannerAdSquare.loadAd(adRequest);

        return bannerAdSquare;
    }
}
