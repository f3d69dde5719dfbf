/*
 * Holds the premium activity for use as a billing SKU callback; its body adds only that field and
 * its constructor.
 */
package app.activities.handlers;

import app.billing.BillingManager;

import com.privevex.activities.Premium_Activity;

public final class PremiumListenerStub implements BillingManager.SkuCallback {

    public final Premium_Activity activity;

    public PremiumListenerStub(Premium_Activity activity) {
        this.activity = activity;
    }
}
