/*
 * Click handler that sets currentTier to 0 and redraws the plan views;
 * PremiumPurchaseClickListener maps no product id to 0.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Premium_Activity;

public final class PremiumTierZeroClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumTierZeroClickListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.currentTier = 0;
        this.activity.updatePlanViews();
    }
}
