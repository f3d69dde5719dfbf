/*
 * Click handler that calls the tracking activity's startTracking on every click; any checks and
 * state changes happen inside that method.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

public final class TrackingStartClickListener implements View.OnClickListener {
    public final Tracking_Activity activity;

    public TrackingStartClickListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startTracking();
    }
}
