/*
 * Dialog listener for the tracking screen: confirming clears permissionDenied and starts tracking
 * again, while cancelling returns to the main menu.
 */
package app.activities.handlers;

import app.dialog.ConfirmDialog;

import com.privevex.activities.Tracking_Activity;

public class TrackingPopupListener implements ConfirmDialog.ConfirmListener {
	public final Tracking_Activity activity;
	public TrackingPopupListener(Tracking_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.permissionDenied = false;
		activity.startTracking();
	}

	@Override
	public void onCancel() {
		activity.goToMainMenu();
	}
}
