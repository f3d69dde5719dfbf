package app.battery;

public interface EstimateListener {
    /**
     * level is a fraction up to 1; remainingMinutes of Integer.MAX_VALUE means no estimate.
     */
    void onEstimate(final float level, final boolean charging, final int remainingMinutes);
}
