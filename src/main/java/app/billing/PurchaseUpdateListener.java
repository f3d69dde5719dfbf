/*
 * Handles every purchase result the billing client reports, as the listener BillingManager
 * installs. On an OK response, each purchase whose package name matches becomes a byte payload: a
 * version byte, twelve bytes from TierStateManager, then the length-prefixed SKU and purchase
 * token. That payload goes to a new TransferSession on the Premium_Activity. Purchases for other
 * packages are only recorded to Crashlytics. A disconnected service schedules ReconnectRunnable.
 * Every other listed response code is logged and clears all three pending BillingManager
 * callbacks.
 */
package app.billing;

import app.activities.handlers.PremiumPurchaseTimeoutListener;
import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privevex.R;
import com.privevex.activities.Premium_Activity;

import java.util.List;

import app.common.ChartStyler;

/**
 * Reacts to Play Billing purchase update responses.
 *
 * <p>For a purchase of this app, builds the purchase payload and hands it to a
 * {@link TransferSession} on the premium screen.</p>
 */
public final class PurchaseUpdateListener implements PurchasesUpdatedListener {
    public final BillingManager billing;

    public PurchaseUpdateListener(BillingManager billing) {
        this.billing = billing;
    }

    /**
     * Response codes follow the Play Billing BillingResponseCode values, as the logged names show.
     * Codes not listed reach default and change nothing.
     */
    public final void onPurchasesUpdated(BillingResult result, List list) {
        switch (result.getResponseCode()) {
            case 0:
                ChartStyler.w("Billing.OK", FirebaseCrashlytics.getInstance());
                // An OK result with a null list does nothing and leaves purchaseCallback set.
                if (list != null) {
                    for (Object purchaseItem: list) {
                        // purchase state 4 maps to 2, every other state to 1
                        int errorCode;
                        // Pending purchases get code 2 and all others code 1. Both values reach
                        // the same case below, so pending and completed purchases build the same
                        // payload.
                        if (((Purchase) purchaseItem).getPurchaseState() != Purchase.PurchaseState.PENDING) {
                            errorCode = 1;
                        }
                        else {
                            errorCode = 2;
                        }
                        switch (errorCode){
                            case 1:
                            case 2:
                                // purchaseCallback must be the Premium_Activity given to
                                // startPurchase or startUpgrade. It is cleared at the end of every
                                // loop pass.
                                Premium_Activity activity = (Premium_Activity) billing.purchaseCallback;
                                // Only purchases whose package name equals the app's build a
                                // payload. Any other is reported as an exception carrying that
                                // package name.
                                if (((Purchase) purchaseItem).getPackageName().equals(
                                        "com.privevex")) {
        
                                    // create payload
                                    activity.purchasedSku = ((Purchase) purchaseItem).getSku();
                                    byte[] skuBytes = MapUtils.stringToBytes(((Purchase) purchaseItem).getSku());
                                    byte[] orderIdBytes = MapUtils.stringToBytes(((Purchase) purchaseItem).getOrderId());
                                    byte[] tokenBytes = MapUtils.stringToBytes(((Purchase) purchaseItem)
                                            .getPurchaseToken());
        
                                    // Layout example for a 5-byte SKU and a 100-byte token: byte 0
                                    // holds the version, bytes 1 to 12 come from TierStateManager,
                                    // and byte 13 holds the SKU length. The SKU fills bytes 14 to
                                    // 18, the token length fills 19 to 20, and the token fills 21
                                    // to 120.
                                    byte[] load = new byte[skuBytes.length + 28 + orderIdBytes.length + tokenBytes.length];
        
                                    byte[] intVers = MapUtils.intToBytes(86);
        
                                    // Only byte 0 of the converted value is copied, so the version
                                    // occupies a single byte.
                                    load[0] = intVers[0];
        
                                    // getPayload must return at least twelve bytes, or arraycopy
                                    // throws IndexOutOfBoundsException.
                                    byte[] ekey = TierStateManager.getInstance().getPayload();
        
                                    System.arraycopy(
                                            ekey,
                                            0,
                                            load,
                                            1,
                                            12
                                    );
        
                                    // Only one byte of the converted length is copied into byte
                                    // 13. A SKU longer than one byte can express cannot have its
                                    // length carried there.
                                    byte[] skuLen = MapUtils.intToBytes(skuBytes.length);
        
                                    System.arraycopy(
                                            skuLen,
                                            0,
                                            load,
                                            13,
                                            1
                                    );
        
                                    System.arraycopy(
                                            skuBytes,
                                            0,
                                            load,
                                            14,
                                            skuBytes.length
                                    );
        
                                    // The token length takes the first two bytes of the converted
                                    // value, placed directly after the SKU.
                                    System.arraycopy(
                                            MapUtils.intToBytes(tokenBytes.length),
                                            0,
                                            load,
                                            14 + skuBytes.length,
                                            2
                                    );
        
                                    System.arraycopy(
                                            tokenBytes,
                                            0,
                                            load,
                                            16 + skuBytes.length,
                                            tokenBytes.length
                                    );
        
                                    // starts the processing delegate work
                                    activity.cancelSignIn();
                                    // The new session replaces any earlier syncTask on the
                                    // activity.
                                    activity.syncTask = new TransferSession(activity,
                                            activity.getString(R.string.premium_purchase_server_ongoing), load,
                                            10, 1000L, 2000L, new PremiumPurchaseTimeoutListener(activity), 0, true);
                                }
                                else{
                                    // Such a purchase builds no payload; only a Throwable named
                                    // after its package is recorded.
                                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(
                                            new Throwable(ChartStyler.builderOf("Billing.custom.")
                                                    .append(((Purchase) purchaseItem).getPackageName()).toString())
                                    );
                                }
                                break;
                            default:
                                ((Premium_Activity)billing.purchaseCallback).showPurchaseError(true);
                                ChartStyler.w("Billing.custom.handlePurchase.GOOGLE_FAULT", FirebaseCrashlytics.getInstance());
                                break;
                        }
                        // This runs after every purchase item, including those from other
                        // packages.
                        billing.purchaseCallback = null;
                    }
                }
                break;
            // A cancelled flow, like each error code below, drops the pending status, price and
            // purchase callbacks. The retry runners then find nothing left to re-run.
            case 1:
                ChartStyler.w("Billing.USER_CANCELED", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            // Unlike other failures, this keeps the callbacks. Every queued handler message is
            // dropped, and ReconnectRunnable runs 100 ms later to re-deliver them.
            case -1:
                ChartStyler.w("Billing.SERVICE_DISCONNECTED", FirebaseCrashlytics.getInstance());
                // retries billing client connection
                billing.handler.removeCallbacksAndMessages(null);
                billing.handler.postDelayed(new ReconnectRunnable(billing), 100L);
                break;
            case 2:
                ChartStyler.w("Billing.SERVICE_UNAVAILABLE", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case 3:
                ChartStyler.w("Billing.BILLING_UNAVAILABLE", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case 4:
                ChartStyler.w("Billing.ITEM_UNAVAILABLE", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case 5:
                ChartStyler.w("Billing.DEVELOPER_ERROR", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case 6:
                ChartStyler.w("Billing.ERROR", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case 7:
                ChartStyler.w("Billing.ITEM_ALREADY_OWNED", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case 8:
                ChartStyler.w("Billing.ITEM_NOT_OWNED", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case -3:
                ChartStyler.w("Billing.SERVICE_TIMEOUT", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            case -2:
                ChartStyler.w("Billing.FEATURE_NOT_SUPPORTED", FirebaseCrashlytics.getInstance());
                billing.pendingStatusCallback = null;
                billing.billingCallback = null;
                billing.purchaseCallback = null;
                break;
            default:
                break;
        }
    }
}
