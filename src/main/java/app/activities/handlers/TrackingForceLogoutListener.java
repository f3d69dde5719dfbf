/*
 * Dialog listener offered after a failed logout. Confirm resets logoutStarted and tries
 * logout(false) again. Cancel shuts down the sensor listener and the location client, saves the
 * ride result and returns to the main menu.
 */
package app.activities.handlers;

import app.bluetooth.notify.BluetoothSensorManager;
import app.dialog.ConfirmDialog;

import com.privevex.activities.Tracking_Activity;

public class TrackingForceLogoutListener implements ConfirmDialog.ConfirmListener {
	public final Tracking_Activity activity;
	public TrackingForceLogoutListener(Tracking_Activity activity) {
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
