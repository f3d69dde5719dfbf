/*
 * Click handler that selects plan 6 on the premium screen; currentTier is set before
 * updatePlanViews so the redraw sees the new choice.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Premium_Activity;

public final class PremiumTierSixClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumTierSixClickListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.currentTier = 6;
        this.activity.updatePlanViews();
    }
}
