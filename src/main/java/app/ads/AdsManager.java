package app.ads;

import android.content.Context;
import android.os.RemoteException;
import android.widget.LinearLayout;

import c.e.b.c.a.e_2;
import c.e.b.c.a.f_2;
import c.e.b.c.a.h_2;
import c.e.b.c.g.b_2;
import c.e.b.c.i.a.ka;
import c.e.b.c.i.a.li2;
import c.e.b.c.i.a.p;
import c.e.b.c.i.a.ta;
import c.e.b.c.i.a.uk2;
import c.e.b.c.i.a.vk2;
import c.e.b.c.i.a.wk2;
import c.e.b.c.i.a.z;

/**
 * Holds the process-wide ads setup, and getInstance caches one instance in the static field.
 */
public class AdsManager {

    public static AdsManager instance;

    // initializes the Mobile Ads SDK once per process
    public AdsManager(Context context) {
        vk2 instance = vk2.c();
        // The d flag is set under the SDK lock before setup runs, so a second construction skips
        // everything below.
        synchronized (instance.b) {
            if (!instance.d && !instance.e) {
                instance.d = true;
                if (context != null) {
                    try {
                        if (ka.b == null) {
                            ka.b = new ka();
                        }
                        ka.b.b(context, "YOUR_ADMOB_APP_ID");
                        instance.b(context);
                        instance.c_4.G0(new ta());
                        instance.c_4.t0();
                        instance.c_4.j6("YOUR_ADMOB_APP_ID", new b_2<>(new uk2(instance, context)));
                        z.a(context);
                        p<Boolean> pVar = z.y2;
                        if (!li2.j.f.a(pVar).booleanValue()) {
                            if (!instance.a().endsWith("0")) {
                                c.e.b.c.c.a_2.w3("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                                instance.h = new wk2(instance);
                            }
                        }
                    } catch (RemoteException e) {
                        // A RemoteException during setup is logged and swallowed, so construction
                        // still returns normally.
                        c.e.b.c.c.a_2.i3("MobileAdsSettingManager initialization failed", e);
                    }
                } else {
                    throw new IllegalArgumentException("Context cannot be null.");
                }
            }
        }
    }

    /**
     * Creates the instance on the first call only; the Context passed on later calls is not used.
     */
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * Builds a banner with a default request, adds it to the container before loading, and returns
     * it so the caller can manage it.
     */
    public h_2 createBanner(Context currentContext, LinearLayout adContainer, String adUnitId){
        e_2.a_2 requestBuilder = new e_2.a_2();
        e_2 adRequest = new e_2(requestBuilder, null);

        h_2 bannerAdSquare = new h_2(
                currentContext
        );

        bannerAdSquare.setAdSize(f_2.f);
        bannerAdSquare.setAdUnitId(adUnitId);
        adContainer.addView(bannerAdSquare);

        bannerAdSquare.b(adRequest);

        return bannerAdSquare;
    }
}
