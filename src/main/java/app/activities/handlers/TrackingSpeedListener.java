package app.activities.handlers;

import app.battery.EstimateListener;

import com.privevex.activities.Tracking_Activity;

/**
 * Keeps the battery level and charging flag for the tracking screen's refresh delays.
 */
public final class TrackingSpeedListener implements EstimateListener {
    public final Tracking_Activity activity;

    public TrackingSpeedListener(final Tracking_Activity activity) {
        this.activity = activity;
    }

    /**
     * @see EstimateListener#onEstimate(float, boolean, int)
     */
    @Override
    public final void onEstimate(final float level, final boolean charging, final int remainingSeconds) {
        // Each estimate overwrites the last one. remainingSeconds is not kept.
        activity.batteryLevel = level;
        activity.charging = charging;
    }

}
