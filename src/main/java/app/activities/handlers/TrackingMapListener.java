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
	public void onCameraIdle() {
		activity.userMovedMap = false;
	}

	/**
	 * Called when a rider's marker is tapped on the map
	 *
	 * @param id The marker index of the rider selected, as MapClickHandler passes it
	 */
	@Override
	public void onStateChanged(int id) {
		// The list is hidden whether or not a rider matches.
		activity.hideAthleteList(false);

		//Look the rider up in the riders list and follow it
		for (RideSnapshot snap : activity.athletes) {
			// The first rider with a matching id is followed. If none matches, following is turned
			// off.
			if (snap.trackIndex == id) {
				activity.onAthleteSelected(snap);
				return;
			}
		}

		//We were unable to match the user, so we will unfollow
		activity.following = false;
	}

	@Override
	public void onCameraMoveStarted() {
		activity.userMovedMap = true;
	}

	@Override
	public void onMapLoaded() {
	}

	@Override
	public void onRotateBegin() {
	}

	@Override
	public void onCameraChanged(double minLatitude, double maxLatitude, double minLongitude,
									   double maxLongitude, double latitude, double longitude, boolean follow) {
		// Only follow-triggered updates end following. The toast names the rider and appears only
		// if following was on.
		if (follow) {
			//Stop following and tell the user
			if (activity.following) {
				activity.following = false;
				Toast.makeText(activity, activity.getString(R.string.main_you_are_not_following,
						activity.getAthleteName(activity.followedAthlete)), Toast.LENGTH_SHORT).show();
			}

			if (activity.autoCenter)
				activity.stopFollowingSelf();
		}
	}

	@Override
	public void onBearingChanged(double zoom) {
	}

	@Override
	public void onCenterChanged(double latitude, double longitude) {
		// Moving the map hides the list and ends following.
		activity.hideAthleteList(false);
		activity.following = false;
	}
}
