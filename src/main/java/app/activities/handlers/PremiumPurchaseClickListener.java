/*
 * Click handler that buys the currently chosen plan. When the server has verified, it maps
 * currentTier to a product id string and asks the activity's billing manager to start the
 * purchase, passing the activity twice. When the server has not verified, it falls back to a sync,
 * but only if tier data exists.
 */
package app.activities.handlers;

import android.view.View;

import app.billing.BillingManager;
import app.tier.state.TierStateManager;

import com.privevex.activities.Premium_Activity;

public final class PremiumPurchaseClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumPurchaseClickListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Premium_Activity premium_Activity = this.activity;
        if (premium_Activity.serverVerified) {
            if (premium_Activity.serverVerified) {
                // Tiers 1 to 7 map to "tier1" to "tier7", e.g. currentTier 3 starts "tier3"; tier
                // 0 or any other value starts no purchase and the click has no visible effect.
                int i = premium_Activity.currentTier;
                if (i == 1) {
                    BillingManager billingManager = premium_Activity.billingManager;
                    billingManager.startPurchase(premium_Activity, "tier1", premium_Activity);
                } else if (i == 2) {
                    BillingManager billingManager2 = premium_Activity.billingManager;
                    billingManager2.startPurchase(premium_Activity, "tier2", premium_Activity);
                } else if (i == 3) {
                    BillingManager billingManager3 = premium_Activity.billingManager;
                    billingManager3.startPurchase(premium_Activity, "tier3", premium_Activity);
                } else if (i == 4) {
                    BillingManager billingManager4 = premium_Activity.billingManager;
                    billingManager4.startPurchase(premium_Activity, "tier4", premium_Activity);
                } else if (i == 5) {
                    BillingManager billingManager5 = premium_Activity.billingManager;
                    billingManager5.startPurchase(premium_Activity, "tier5", premium_Activity);
                } else if (i == 6) {
                    BillingManager billingManager6 = premium_Activity.billingManager;
                    billingManager6.startPurchase(premium_Activity, "tier6", premium_Activity);
                } else if (i == 7) {
                    BillingManager billingManager7 = premium_Activity.billingManager;
                    billingManager7.startPurchase(premium_Activity, "tier7", premium_Activity);
                }
            }
        } else if (TierStateManager.getInstance().hasTierData()) {
            premium_Activity.startSync();
        }
    }
}
