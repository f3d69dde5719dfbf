package app.activities.handlers;

import app.battery.EstimateListener;

import com.privevex.activities.Tracking_Activity;

public final class TrackingSpeedListener implements EstimateListener {
    public final Tracking_Activity activity;

    public TrackingSpeedListener(final Tracking_Activity activity) {
        this.activity = activity;
    }

    /**
     * @see EstimateListener#onEstimate(float, boolean, int)
     */
    @Override
    public final void onEstimate(final float average, final boolean instant, final int intervalSeconds) {
        // Each estimate overwrites the last one. intervalSeconds is not kept.
        activity.speedFactor = average;
        activity.fixedFactor = instant;
    }

}
