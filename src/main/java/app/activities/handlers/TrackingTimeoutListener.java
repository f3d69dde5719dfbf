/*
 * Progress listener that recentres the tracking map on the followed athlete, but only while the
 * screen is resumed and following is on; rawTimeout is ignored.
 */
package app.activities.handlers;

import app.device.packet.TransferSession;
import com.privevex.activities.Tracking_Activity;

public final class TrackingTimeoutListener implements TransferSession.ProgressListener {
    public final Tracking_Activity activity;

    public TrackingTimeoutListener(final Tracking_Activity activity) {
        this.activity = activity;
    }

    /**
     * @see TransferSession.ProgressListener#onProgress(int)
     */
    @Override
    public final void onProgress(final int rawTimeout) {
        // Only react while the activity is in the foreground
        if ( !activity.paused && activity.following ) {
            activity.centerOnFollowedAthlete();
        }
    }
}
