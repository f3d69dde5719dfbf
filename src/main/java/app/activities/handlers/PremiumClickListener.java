/*
 * On click, sets Premium_Activity's currentTier to 4 and then redraws the plan views. The redraw
 * must follow the assignment to show the new value.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Premium_Activity;

public final class PremiumClickListener implements View.OnClickListener {
    public final Premium_Activity premiumActivity;

    public PremiumClickListener(Premium_Activity activity){
        this.premiumActivity=activity;
    }

    @Override
    public final void onClick(View view) {
        premiumActivity.currentTier =4;
        premiumActivity.updatePlanViews();
    }
}
