/*
 * Click handler on the premium screen with the same branching: a verified server leads to
 * startPurchase. An unverified one leads to startSync, and only when TierStateManager already
 * holds tier data; otherwise nothing happens.
 */
package app.activities.handlers;

import android.view.View;

import app.tier.state.TierStateManager;

import com.privevex.activities.Premium_Activity;

public final class PremiumBillingClickListenerTwo implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumBillingClickListenerTwo(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Premium_Activity premium_Activity = this.activity;
        if (premium_Activity.serverVerified) {
            premium_Activity.startPurchase();
        } else if (TierStateManager.getInstance().hasTierData()) {
            premium_Activity.startSync();
        }
    }
}
