package app.tracker.activities;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

/**
 * Search button: opens the searchable athlete list, which hides the button while it is shown.
 */
public final class TrackingSearchClickListener implements View.OnClickListener {
    public final Tracking_Activity activity;

    public TrackingSearchClickListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showAthleteList(false);
    }
}
