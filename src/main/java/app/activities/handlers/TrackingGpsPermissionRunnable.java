/*
 * Runnable that shows a long toast saying GPS permission is needed; it checks no paused flag, so
 * it shows whatever the activity state.
 */
package app.activities.handlers;

import android.widget.Toast;

import com.privevex.R;
import com.privevex.activities.Tracking_Activity;

public final class TrackingGpsPermissionRunnable implements Runnable {
	public final Tracking_Activity activity;

	public TrackingGpsPermissionRunnable(Tracking_Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Toast.makeText(activity, activity.getString(R.string.service_cant_go_to_me_gps_permission), Toast.LENGTH_LONG).show();
	}
}
