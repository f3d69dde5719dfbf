package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Play Billing's BillingClient (billing 3.x). The Play Store's billing service
 * cannot be had here, so the client talks to a stand-in store (BillingClientImpl, PlayStoreStandIn)
 * that answers unpaid: it connects, lists the products of SkuCatalogue with their prices, holds no
 * purchase, and a purchase flow stays open until a test answers it through PlayStoreStandIn.
 */
public abstract class BillingClient {

    /** Response codes of BillingResult.getResponseCode. */
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Features isFeatureSupported answers for. */
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClientImpl(context, listener);
        }
    }

    /** True once a connection started with startConnection is set up, until endConnection. */
    public abstract boolean isReady();

    /** Connects to the store; the listener is told the outcome on the main thread. */
    public abstract void startConnection(BillingClientStateListener listener);

    /** Closes the connection for good; the client cannot be used again. */
    public abstract void endConnection();

    /** OK for subscriptions and subscription updates, SERVICE_DISCONNECTED when not connected. */
    public abstract BillingResult isFeatureSupported(String feature);

    /**
     * Opens the store's purchase sheet. OK means the sheet is open; its outcome reaches the
     * PurchasesUpdatedListener. A failure is both returned and sent to that listener.
     */
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    /** Lists the asked products of the given type that the store sells, with their prices. */
    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    /** The most recent purchase of each product of the given type, newest first. */
    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);
}
