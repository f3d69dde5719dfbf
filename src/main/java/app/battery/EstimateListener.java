package app.battery;

public interface EstimateListener {
    /**
     * level is a fraction up to 1; remainingSeconds of Integer.MAX_VALUE means no estimate.
     */
    void onEstimate(final float level, final boolean charging, final int remainingSeconds);
}
