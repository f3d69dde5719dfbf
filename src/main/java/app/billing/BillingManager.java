package app.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.activities.handlers.PremiumListenerStubTwo;

import com.android.billingclient.api.SkuDetails;
import com.privevex.activities.Premium_Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import app.common.ChartStyler;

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
    public BillingClient billingClient;
    /**
     * On OK, marks the client connected, then runs and removes each queued action. Any other
     * result leaves the queue for the next connection attempt.
     */
    public BillingClientStateListener billingListener = new BillingClientStateListener() {
        @Override public void onBillingSetupFinished(BillingResult result) {
            if (result.getResponseCode() == 0) {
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
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (billingResult.getResponseCode() == 0) {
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

        BillingClient client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(purchaseUpdateListener).build();
        billingClient = client;

        client.startConnection(billingListener);
    }

    // querys sku details to get the formatted tier prices
    public void requestSkuDetails(SkuCallback cb) {
        billingCallback = cb;
        // When disconnected, this reconnects and queues the query. Each such call adds another
        // entry, so the query runs once per call after connecting.
        if (connected) querySubscriptions();
        else {
            billingClient.startConnection(billingListener);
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
        // A disconnected client answers the listener synchronously, which posts a retry.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build(), skuDetailsResponseListener);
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
            billingClient.startConnection(billingListener);
            pendingActions.add(() -> launchPurchase(activity, sku));
        }
    }

    public final void launchPurchase(Activity activity, String sku) {
        SkuDetails target = null;
        for (SkuDetails sd : skuDetailsList) {
            if (sd.getSku().equals(sku)) { target = sd; break; }
        }
        // A SKU missing from skuDetailsList logs and shows an error without launching a flow.
        if (target == null) {
            ChartStyler.w("Billing.custom.SKU_NOT_FOUND", FirebaseCrashlytics.getInstance());
            ((Premium_Activity)purchaseCallback).showPurchaseError(false);
            return;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        ArrayList<SkuDetails> skuList = new ArrayList<>();
        skuList.add(target);
        builder.setSkuDetails(target);
        BillingFlowParams flowPayload = builder.build();
        billingClient.launchBillingFlow(activity, flowPayload);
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
            billingClient.startConnection(billingListener);
            pendingActions.add(() -> launchUpgrade(activity, sku, oldSku));
        }
    }

    public final void launchUpgrade(Activity activity, String sku, String oldSku) {
        SkuDetails target = null;
        for (SkuDetails sd : skuDetailsList) {
            if (sd.getSku().equals(sku)) { target = sd; break; }
        }
        if (target == null) {
            ChartStyler.w("Billing.custom.SKU_NOT_FOUND", FirebaseCrashlytics.getInstance());
            ((Premium_Activity)purchaseCallback).showPurchaseError(false);
            return;
        }
        UpgradeFlowListener listener =
                new UpgradeFlowListener(this, target, oldSku, activity);

        // queries the subscription purchase history
        // Like querySubscriptions, a disconnected or unscheduled history query reports a failure
        // to the listener, which then shows the purchase error.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, listener);
    }
}
