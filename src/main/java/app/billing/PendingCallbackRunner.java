/*
 * SkuDetailsListener posts this after a failed price query. run re-delivers any pending
 * subscription status and re-requests prices. If the client is disconnected, that request
 * reconnects and queues the query.
 */
package app.billing;

/**
 * Re-runs the pending subscription status and SKU price callbacks of a {@link BillingManager}.
 */
public final class PendingCallbackRunner implements Runnable {
    public final BillingManager owner;

    public PendingCallbackRunner(BillingManager owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        BillingManager billing = owner;
        BillingManager.StatusCallback statusCallback = billing.pendingStatusCallback;
        if (statusCallback != null) {
            billing.deliverSubscriptionStatus(statusCallback);
        }
        BillingManager.SkuCallback skuCallback = billing.billingCallback;
        if (skuCallback != null) {
            billing.requestSkuDetails(skuCallback);
        }
    }
}
