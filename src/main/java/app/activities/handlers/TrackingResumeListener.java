/*
 * Progress listener that polls athletes again when notified, but only while the tracking screen is
 * not paused and refreshEnabled is set; otherwise the notification is dropped.
 */
package app.activities.handlers;

import app.device.packet.TransferSession;

import com.privevex.activities.Tracking_Activity;

public final class TrackingResumeListener implements TransferSession.ProgressListener {
    public final Tracking_Activity activity;

    public TrackingResumeListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(int i) {
        Tracking_Activity tracking_Activity = this.activity;
        if (!tracking_Activity.paused && tracking_Activity.refreshEnabled) {
            tracking_Activity.pollAthletes();
        }
    }
}
