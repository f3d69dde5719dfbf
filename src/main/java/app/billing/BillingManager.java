package app.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import c.a.a.a.a_2;
import c.a.a.a.b_2;
import c.a.a.a.c_2;
import c.a.a.a.d_2;
import c.a.a.a.e_2;
import c.a.a.a.h_2;
import c.a.a.a.n;
import c.a.a.a.o;
import c.a.a.a.s;
import c.a.a.a.v;
import c.a.a.a.w;

import app.activities.handlers.PremiumListenerStubTwo;

import com.android.billingclient.api.SkuDetails;
import com.privevex.activities.Premium_Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import shared.util.ChartStyler;

/**
 * Wraps the Play Billing client for the premium screen: connection, subscription status,
 * tier price queries, purchases and subscription upgrades.
 *
 * <p>Work requested before the client is connected is queued and run once the connection
 * succeeds.</p>
 */
public class BillingManager {

    // lifecycle callbacks
    public StatusCallback pendingStatusCallback = null;
    /**
     * Cleared after a successful SKU response or any failure code except SERVICE_DISCONNECTED.
     */
    public SkuCallback billingCallback = null;
    public PurchaseCallback purchaseCallback = null;

    // billing client response and pending work queue
    public boolean connected = false;
    /**
     * Work queued until a successful connection. Entries run in insertion order, and each runs
     * once.
     */
    public ArrayList<Runnable> pendingActions = new ArrayList<>();
    /**
     * Filled by SkuDetailsListener. Purchases and upgrades look their SKU up here, so prices must
     * be queried before either can launch.
     */
    public List<SkuDetails> skuDetailsList = new ArrayList<>();

    // reference to handler
    public android.os.Handler handler
            = new android.os.Handler();


    public interface StatusCallback {

    }

    public interface SkuCallback {

    }

    public interface PurchaseCallback {

    }

    // client and billing
    public a_2 billingClient;
    /**
     * On OK, marks the client connected, then runs and removes each queued action. Any other
     * result leaves the queue for the next connection attempt.
     */
    public c_2 billingListener = new c_2() {
        @Override public void a(e_2 result) {
            if (result.a == 0) {
                connected = true;
                // flush pending actions
                for (Iterator<Runnable> iterator = pendingActions.iterator(); iterator.hasNext();) {
                    Runnable p = iterator.next();
                    p.run();
                    iterator.remove();
                }
            }
        }
    };

    /**
     * billingReady is true only for an OK result, and the views are refreshed either way. The
     * callback must be a PremiumListenerStubTwo.
     */
    public final void deliverSubscriptionStatus(StatusCallback callback) {
        b_2 client = (b_2) billingClient;
        e_2 billingResult = client.c() ?
                (client.i ? n.k : n.h) :
                n.l;

        if (billingResult.a == 0) {
            ((((PremiumListenerStubTwo)callback).activity)).billingReady = true;
            ((((PremiumListenerStubTwo)callback).activity)).updatePlanViews();
        } else {
            ((((PremiumListenerStubTwo)callback).activity)).billingReady = false;
            ((((PremiumListenerStubTwo)callback).activity)).updatePlanViews();
        }

        pendingStatusCallback = null;
    }

    /**
     * The connection starts right away, and connected stays false until billingListener sees OK.
     */
    public BillingManager(Context context) {
        // creates the billing client and starts its connection
        PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateListener(this);

        b_2 client = new b_2(
                true,
                context,
                purchaseUpdateListener
        );
        billingClient = client;

        client.b(billingListener);
    }

    // querys sku details to get the formatted tier prices
    public void requestSkuDetails(SkuCallback cb) {
        billingCallback = cb;
        // When disconnected, this reconnects and queues the query. Each such call adds another
        // entry, so the query runs once per call after connecting.
        if (connected) querySubscriptions();
        else {
            billingClient.b(billingListener);
            pendingActions.add(this::querySubscriptions);
        }
    }

    // queries the subscription sku details of the seven tiers
    public final void querySubscriptions() {
        // generate sku list to query
        ArrayList<String> tiers = new ArrayList<>();
        tiers.add("tier1");
        tiers.add("tier2");
        tiers.add("tier3");
        tiers.add("tier4");
        tiers.add("tier5");
        tiers.add("tier6");
        tiers.add("tier7");
        List<String> skuList = new ArrayList<>(tiers);

        SkuDetailsListener skuDetailsResponseListener =
                new SkuDetailsListener(this);

        // querys store for subscriptions sku details
        b_2 client = (b_2) billingClient;
        // A disconnected client answers the listener synchronously, which posts a retry.
        if (!client.c()) {
            skuDetailsResponseListener.onSkuDetailsResponse(n.l, null);
        } else if (TextUtils.isEmpty("subs")) {
            c.e.b.c.i.l.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
            skuDetailsResponseListener.onSkuDetailsResponse(n.f, null);
        } else {
            ArrayList<o> skuParams = new ArrayList<>();
            for (String sku : skuList) {
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                skuParams.add(new o(sku, null));
            }
            // The query runs with a 30000 ms timeout. A null Future means it was not scheduled,
            // and the listener gets client.g() with no list.
            if (((Future) client.e(new h_2(client,
                    "subs",
                    skuParams,
                    null,
                    skuDetailsResponseListener), 30000L, new s(skuDetailsResponseListener))) == null) {
                skuDetailsResponseListener.onSkuDetailsResponse(client.g(), null);
            }
        }
    }

    /**
     * start a subscription purchase flow
     */
    public void startPurchase(Activity activity, String sku, PurchaseCallback cb) {
        // The callback is stored before the connection check so the failure paths can show errors
        // on it.
        purchaseCallback = cb;
        if (connected) {
            launchPurchase(activity, sku);
        } else {
            billingClient.b(billingListener);
            pendingActions.add(() -> launchPurchase(activity, sku));
        }
    }

    public final void launchPurchase(Activity activity, String sku) {
        SkuDetails target = null;
        for (SkuDetails sd : skuDetailsList) {
            if (sd.a().equals(sku)) { target = sd; break; }
        }
        // A SKU missing from skuDetailsList logs and shows an error without launching a flow.
        if (target == null) {
            ChartStyler.w("Billing.custom.SKU_NOT_FOUND", c.e.c.h.d_2.a());
            ((Premium_Activity)purchaseCallback).showPurchaseError(false);
            return;
        }
        d_2.a_2 builder = new d_2.a_2(null);
        ArrayList<SkuDetails> skuList = new ArrayList<>();
        skuList.add(target);
        builder.c = skuList;
        d_2 flowPayload = builder.a();
        billingClient.a(activity, flowPayload);
    }

    /**
     * @param activity the hosting Activity
     * @param sku      target subscription SKU
     * @param oldSku   the sku currently owned by the user
     */
    public void startUpgrade(Activity activity, String sku, String oldSku, PurchaseCallback cb) {
        // An empty old SKU returns without storing the callback or showing any error; a null one
        // throws.
        if (oldSku.length() == 0) {
            return;
        }

        purchaseCallback = cb;

        if (connected) {
            launchUpgrade(activity, sku, oldSku);
        } else {
            billingClient.b(billingListener);
            pendingActions.add(() -> launchUpgrade(activity, sku, oldSku));
        }
    }

    public final void launchUpgrade(Activity activity, String sku, String oldSku) {
        SkuDetails target = null;
        for (SkuDetails sd : skuDetailsList) {
            if (sd.a().equals(sku)) { target = sd; break; }
        }
        if (target == null) {
            ChartStyler.w("Billing.custom.SKU_NOT_FOUND", c.e.c.h.d_2.a());
            ((Premium_Activity)purchaseCallback).showPurchaseError(false);
            return;
        }
        UpgradeFlowListener listener =
                new UpgradeFlowListener(this, target, oldSku, activity);

        // queries the subscription purchase history
        b_2 cl = (b_2)billingClient;
        // Like querySubscriptions, a disconnected or unscheduled history query reports a failure
        // to the listener, which then shows the purchase error.
        if (!cl.c()) {
            listener.onPurchaseHistory(n.l, null);
        }
        else if ((Future)cl.e(new v(cl,
                "subs",
                listener), 30000L, new w(listener)) == null) {
            listener.onPurchaseHistory(cl.g(), null);
        }
    }
}
