/*
 * Runnable that polls athletes on the tracking activity each time it runs, with no paused or
 * refreshEnabled check, unlike TrackingResumeListener.
 */
package app.activities.handlers;

import com.privevex.activities.Tracking_Activity;

public final class TrackingUpdateRunnable implements Runnable {
    public final Tracking_Activity activity;

    public TrackingUpdateRunnable(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.pollAthletes();
    }
}
