/*
 * Holds the premium activity for use as a billing status callback; its body adds only that field
 * and its constructor.
 */
package app.activities.handlers;

import app.billing.BillingManager;

import com.privevex.activities.Premium_Activity;

public final class PremiumListenerStubTwo implements BillingManager.StatusCallback {

    public final Premium_Activity activity;

    public PremiumListenerStubTwo(Premium_Activity activity) {
        this.activity = activity;
    }

}
