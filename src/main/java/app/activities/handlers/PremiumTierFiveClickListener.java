/*
 * Click handler that selects plan 5 on the premium screen; currentTier is set before
 * updatePlanViews so the redraw sees the new choice.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Premium_Activity;

public final class PremiumTierFiveClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumTierFiveClickListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.currentTier = 5;
        this.activity.updatePlanViews();
    }
}
