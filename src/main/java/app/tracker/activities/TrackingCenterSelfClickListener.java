package app.tracker.activities;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

/**
 * Centre-on-me button: moves the camera to the own position and keeps following it, asking for
 * the location when none is known yet.
 */
public final class TrackingCenterSelfClickListener implements View.OnClickListener {
    public final Tracking_Activity activity;

    public TrackingCenterSelfClickListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.goToMe(true);
    }
}
