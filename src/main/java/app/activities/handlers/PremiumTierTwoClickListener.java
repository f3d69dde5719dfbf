/*
 * Click handler that selects plan 2 on the premium screen; currentTier is set before
 * updatePlanViews so the redraw sees the new choice.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Premium_Activity;

public final class PremiumTierTwoClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumTierTwoClickListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.currentTier = 2;
        this.activity.updatePlanViews();
    }
}
