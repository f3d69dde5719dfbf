/*
 * Dialog listener with the same actions as TrackingForceLogoutListener. Confirm clears
 * logoutStarted and calls logout(false). Cancel removes the sensor listener, then pauses, unbinds
 * and stops the location client, saves the result and goes to the main menu.
 */
package app.activities.handlers;

import app.bluetooth.notify.BluetoothSensorManager;
import app.dialog.ConfirmDialog;

import com.privevex.activities.Tracking_Activity;

public class TrackingRestartListener implements ConfirmDialog.ConfirmListener {
	public final Tracking_Activity activity;
	public TrackingRestartListener(Tracking_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.logoutStarted = false;
		activity.logout(false);
	}

	@Override
	public void onCancel() {
		BluetoothSensorManager.removeListener(activity, activity);
		activity.locationClient.pause();
		activity.locationClient.unbind(activity.getApplicationContext());
		activity.locationClient.stop(activity.getApplicationContext());
		activity.saveResult();
		activity.goToMainMenu();
	}
}
