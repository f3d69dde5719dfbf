/*
 * Runnable that calls the pairing activity's animateRefresh on each run; it keeps no state beyond
 * the activity reference.
 */
package app.activities.handlers;

import com.privevex.activities.HeartRatePairing_Activity;

/**
 * A runnable that refreshes the pairing screen.
 */
public final class HeartRateResetRunnable implements Runnable {
	public final HeartRatePairing_Activity activity;

	public HeartRateResetRunnable(HeartRatePairing_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.animateRefresh();
	}
}
