package app.activities.handlers;

import android.widget.Toast;

import app.map2.MapViewHelper;
import app.ride.RideSnapshot;

import com.privevex.R;
import com.privevex.activities.Tracking_Activity;

public class TrackingMapListener implements MapViewHelper.MapViewDelegate {
	public final Tracking_Activity activity;

	public TrackingMapListener(Tracking_Activity activity) {
		this.activity = activity;
	}

	/**
	 * Marks the map panel as closed
	 */
	@Override
	public void onMapReady() {
		activity.panelOpen = false;
	}

	/**
	 * Called when someone is selected on the riders list
	 *
	 * @param id The ID of the user selected
	 */
	@Override
	public void onItemSelected(int id) {
		// The list is hidden whether or not a rider matches.
		activity.setListVisible(false);

		//Look the rider up in the riders list and follow it
		for (RideSnapshot snap : activity.riders) {
			// The first rider with a matching id is followed. If none matches, following is turned
			// off.
			if (snap.userId == id) {
				activity.follow(snap);
				return;
			}
		}

		//We were unable to match the user, so we will unfollow
		activity.setFollowing(false);
	}

	@Override
	public void onPanelOpened() {
		activity.panelOpen = true;
	}

	@Override
	public void onCameraIdle() {
	}

	@Override
	public void onFollowStopped() {
	}

	@Override
	public void onLocationUpdate(double minLatitude, double maxLatitude, double minLongitude,
									   double maxLongitude, double latitude, double longitude, boolean follow) {
		// Only follow-triggered updates end following. The toast names the rider and appears only
		// if following was on.
		if (follow) {
			//Stop following and tell the user
			if (activity.following) {
				activity.following = false;
				Toast.makeText(activity, activity.getString(R.string.main_you_are_not_following,
						activity.riderName(activity.followedRider)), Toast.LENGTH_SHORT).show();
			}

			if (activity.centering)
				activity.stopCentering();
		}
	}

	@Override
	public void onZoomChanged(double zoom) {
	}

	@Override
	public void onMapMoved(double latitude, double longitude) {
		// Moving the map hides the list and ends following.
		activity.setListVisible(false);
		activity.setFollowing(false);
	}
}
