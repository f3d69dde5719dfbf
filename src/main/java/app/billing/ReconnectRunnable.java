/*
 * PurchaseUpdateListener posts this 100 ms after a service-disconnected result. It re-delivers the
 * pending status and re-requests SKU prices, which restarts the connection when needed. It then
 * drops any purchase callback.
 */
package app.billing;

/**
 * Re-runs the pending BillingManager callbacks after the billing service disconnects and
 * drops the pending purchase callback.
 */
public final class ReconnectRunnable implements Runnable {
    public final BillingManager owner;

    public ReconnectRunnable(BillingManager owner) {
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
        if(billing.purchaseCallback != null){
            billing.purchaseCallback = null;
        }
    }
}
