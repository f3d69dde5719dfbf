/*
 * Click handler that hands every click to the tracking activity's showStopDialog with false; no
 * tracking state is changed here.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

public final class TrackingStopClickListener implements View.OnClickListener {
    public final Tracking_Activity activity;

    public TrackingStopClickListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showStopDialog(false);
    }
}
