/*
 * Dialog listener for the track search map: confirming restarts location lookup with a fresh
 * GpsTracker, while cancelling stops lookup and refreshes the visible area.
 */
package app.activities.handlers;

import app.dialog.ConfirmDialog;
import app.ride.GpsTracker;

import com.privevex.activities.SearchTracksOnMap_Activity;

public class SearchMapConnectionListener implements ConfirmDialog.ConfirmListener {
	public final SearchTracksOnMap_Activity activity;
	public SearchMapConnectionListener(SearchTracksOnMap_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.showLocationDialog();
		// The old tracker is stopped before it is replaced, so the discarded tracker is no longer
		// running.
		activity.stopLocationListener();
		//Replace the location listener and start it again
		activity.locationListener = new GpsTracker(activity, activity);
		// The camera move is requested before the network and GPS providers are started on the new
		// tracker.
		activity.moveToCurrentLocation();
		activity.locationListener.startNetwork(0);
		activity.locationListener.startGps(0);
	}

	@Override
	public void onCancel() {
		activity.stopLocationListener();
		activity.refreshVisibleArea();
	}
}
