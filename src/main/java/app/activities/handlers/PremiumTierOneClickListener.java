/*
 * Click handler that selects plan 1 on the premium screen; currentTier is set before
 * updatePlanViews so the redraw sees the new choice.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Premium_Activity;

public final class PremiumTierOneClickListener implements View.OnClickListener {
    public final Premium_Activity activity;

    public PremiumTierOneClickListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.currentTier = 1;
        this.activity.updatePlanViews();
    }
}
