/*
 * Runnable that hides the tracking screen's satellite image and sets satelliteState to 3, so the
 * stored state follows the hidden view.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

public final class TrackingHideRunnable implements Runnable {
	public final Tracking_Activity activity;

	public TrackingHideRunnable(Tracking_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.satelliteImage.setVisibility(View.GONE);
		activity.satelliteState = 3;
	}
}
