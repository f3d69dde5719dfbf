/*
 * Runnable that asks the tracking screen for fresh athlete info on each run and holds no state of
 * its own.
 */
package app.activities.handlers;

import com.privevex.activities.Tracking_Activity;

public final class TrackingRefreshRunnable implements Runnable {
	public final Tracking_Activity activity;

	public TrackingRefreshRunnable(Tracking_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.requestAthleteInfo();
	}
}
