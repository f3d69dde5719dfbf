/*
 * Receives battery estimates, copies level and charging into a LocationBroadcastService, then
 * retunes that service's minimum update interval. The new interval moves from the current one
 * toward a target equal to the current interval scaled by goal ETA over remaining battery seconds.
 * The result is clamped to 2500 to 300000 ms.
 */
package app.service.bridge;

import app.battery.EstimateListener;

import com.privevex.services.LocationBroadcastService;

public final class IntervalAdjuster implements EstimateListener {
    public final LocationBroadcastService service;

    public IntervalAdjuster(LocationBroadcastService locationBroadcastService) {
        this.service = locationBroadcastService;
    }

    @Override
    public final void onEstimate(float level, boolean charging, int remainingSeconds) {
        this.service.batteryLevel = level;
        this.service.charging = charging;
        // Integer.MAX_VALUE in either time means there is no usable estimate, so the interval
        // resets to the 2500 ms floor.
        if (remainingSeconds == Integer.MAX_VALUE || this.service.goalEtaSeconds == Integer.MAX_VALUE) {
            this.service.minIntervalMillis = 2500;
            return;
        }
        double goalEta = this.service.goalEtaSeconds;
        double estimate = (double) remainingSeconds;
        // Example: a goal of 7200 s, 3600 s remaining and a 10000 ms interval give a target of
        // 20000; that is growth, so the result is 0.75*20000 + 0.25*10000 = 17500.
        double target = (goalEta / estimate) * (double) this.service.minIntervalMillis;
        // Move towards the target interval, faster when it grows than when it shrinks.
        if (target > ((double) this.service.minIntervalMillis)) {
            double current = (double) this.service.minIntervalMillis;
            this.service.minIntervalMillis = (int) ((target * 0.75d) + (current * 0.25d));
        } else {
            double current = (double) this.service.minIntervalMillis;
            this.service.minIntervalMillis = (int) ((target * 0.25d) + (current * 0.75d));
        }
        LocationBroadcastService locationBroadcastService = this.service;
        // The clamp comes after blending because the blend itself can cross either bound.
        if (locationBroadcastService.minIntervalMillis < 2500) {
            this.service.minIntervalMillis = 2500;
        } else if (locationBroadcastService.minIntervalMillis > 300000) {
            this.service.minIntervalMillis = 300000;
        }
    }
}
