/*
 * Imitates the Play Billing client with no Play Store service bound: startConnection succeeds on
 * the next main-thread turn, and every check and answer comes from the in-memory SkuCatalogue and
 * PlayStoreStandIn rather than the store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Play Billing stand-in, not the library's own code: the client side of the stand-in
 * store. Answers come on the main thread like the real service's; failures found before asking
 * the store come at once. The store side (catalogue, purchases, the open purchase flow) is
 * SkuCatalogue and PlayStoreStandIn.
 */
final class BillingClientImpl extends BillingClient {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    final String packageName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int state = DISCONNECTED;

    BillingClientImpl(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    @Override
    public boolean isReady() {
        return state == CONNECTED;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        if (state == CLOSED) {
            listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance."));
            return;
        }
        if (state == DISCONNECTED) {
            state = CONNECTING;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == CLOSED) {
                    return;
                }
                state = CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    @Override
    public void endConnection() {
        state = CLOSED;
        purchasesUpdatedListener = null;
        PlayStoreStandIn.dropFlowOf(this);
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        // Only these two subscription features answer OK, whatever the device, whereas the library
        // asks the Play Store service which features it supports.
        if (FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.SUBSCRIPTIONS_UPDATE.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return tellPurchaseFailure(disconnected());
        }
        // The activity argument is ignored, so no purchase sheet is shown, unlike the library,
        // which starts the Play purchase screen over it; the flow just waits in PlayStoreStandIn.
        SkuDetails wanted = params.skuDetails;
        if (SkuCatalogue.find(wanted.getType(), wanted.getSku()) == null) {
            return tellPurchaseFailure(result(BillingResponseCode.ITEM_UNAVAILABLE,
                    "Item is not available for purchase: " + wanted.getSku()));
        }
        if (params.oldSku != null && !PlayStoreStandIn.owns(params.oldSku, params.oldSkuPurchaseToken)) {
            return tellPurchaseFailure(result(BillingResponseCode.ITEM_NOT_OWNED,
                    "The subscription to replace is not owned: " + params.oldSku));
        }
        if (PlayStoreStandIn.owns(wanted.getSku(), null)) {
            return tellPurchaseFailure(result(BillingResponseCode.ITEM_ALREADY_OWNED,
                    "Item is already owned: " + wanted.getSku()));
        }
        PlayStoreStandIn.openFlow(this, wanted, params.oldSku);
        return result(BillingResponseCode.OK, "");
    }

    /** Tells the purchases listener of a flow that could not open, and gives the result back. */
    private BillingResult tellPurchaseFailure(BillingResult failure) {
        tellPurchasesUpdated(failure, null);
        return failure;
    }

    /** Hands a purchase flow's outcome to the purchases listener on the main thread. */
    void tellPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PurchasesUpdatedListener listener = purchasesUpdatedListener;
                if (listener != null) {
                    listener.onPurchasesUpdated(result, purchases);
                }
            }
        });
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        if (TextUtils.isEmpty(params.skuType)) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR,
                    "SKU type can't be empty."), null);
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = SkuCatalogue.find(params.skuType, sku);
            if (details != null) {
                found.add(details);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == CONNECTED) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
                }
            }
        });
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            listener.onPurchaseHistoryResponse(disconnected(), null);
            return;
        }
        final List<PurchaseHistoryRecord> history = PlayStoreStandIn.history(skuType);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == CONNECTED) {
                    listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), history);
                }
            }
        });
    }
}
