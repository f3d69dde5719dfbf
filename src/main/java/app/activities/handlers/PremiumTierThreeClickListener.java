/*
 * Click handler that selects plan 3 on the premium screen; currentTier is set before
 * updatePlanViews so the redraw sees the new choice.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Premium_Activity;

public final class PremiumTierThreeClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumTierThreeClickListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.currentTier = 3;
        this.activity.updatePlanViews();
    }
}
