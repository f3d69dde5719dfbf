/*
 * Click handler on the premium screen: once the server has verified, it starts a purchase.
 * Otherwise it starts a sync, but only if tier data is already present; if not, the click does
 * nothing.
 */
package app.activities.handlers;

import android.view.View;

import app.tier.state.TierStateManager;

import com.privevex.activities.Premium_Activity;

public final class PremiumBillingClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumBillingClickListener(Premium_Activity activity) {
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
