/*
 * Runnable that asks the user about the missing GPS permission. It replaces any open confirm
 * dialog with one built from the permission title, description, yes and no strings, and sends the
 * answer to a TrackingPopupListener. Unlike the logout-failure dialog, it has no paused check, so
 * it shows the dialog every time it runs.
 */
package app.activities.handlers;

import app.dialog.ConfirmDialog;

import com.privevex.R;
import com.privevex.activities.Tracking_Activity;

public final class TrackingPermissionDialogRunnable implements Runnable {
    public final Tracking_Activity activity;

    public TrackingPermissionDialogRunnable(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Tracking_Activity tracking_Activity = this.activity;
        tracking_Activity.dismissConfirmDialog();
        ConfirmDialog confirmDialog = new ConfirmDialog();
        tracking_Activity.confirmDialog = confirmDialog;
        confirmDialog.configure(tracking_Activity.getString(R.string.service_cant_start_tracking_gps_permission_title), tracking_Activity.getString(R.string.service_cant_start_tracking_gps_permission_description), tracking_Activity.getString(R.string.service_cant_start_tracking_gps_permission_yes), tracking_Activity.getString(R.string.service_cant_start_tracking_gps_permission_no), new TrackingPopupListener(tracking_Activity));
        tracking_Activity.confirmDialog.show(tracking_Activity.getSupportFragmentManager(), "GenericBinaryDialog");
    }
}
