package app.activities.handlers;

import com.privevex.activities.Tracking_Activity;

/**
 * Refreshes the tracking activity's athlete markers each time this runnable runs.
 */
public final class TrackingRefreshRunnable2 implements Runnable {
    public final Tracking_Activity activity;

    public TrackingRefreshRunnable2(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.refreshAthleteMarkers();
    }
}
