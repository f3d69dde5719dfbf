/*
 * Progress listener for a failed logout that, while the tracking screen is resumed, shows a
 * retry-or-force confirm dialog. Both buttons go to a TrackingForceLogoutListener: confirm resets
 * logoutStarted and calls logout again, cancel stops sensors and location, saves the result and
 * returns to the main menu.
 */
package app.activities.handlers;

import app.device.packet.TransferSession;
import app.dialog.ConfirmDialog;
import com.privevex.R;
import com.privevex.activities.Tracking_Activity;

public final class LogoutFailedDialogListener implements TransferSession.ProgressListener {
    public final Tracking_Activity activity;

    public LogoutFailedDialogListener(final Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(final int rawTimeout) {
        // Only show the dialog while the activity is in the foreground
        if ( !activity.paused ) {
            // Dismissing first keeps only one dialog alive, because confirmDialog is then
            // overwritten with the new one.
            activity.dismissConfirmDialog();
            activity.confirmDialog = new ConfirmDialog();
            activity.confirmDialog.configure(
                    activity.getString(R.string.logout_dialog_failed_title),
                    activity.getString(R.string.logout_dialog_failed_text),
                    activity.getString(R.string.logout_dialog_failed_retry),
                    activity.getString(R.string.logout_dialog_failed_force),
                    new TrackingForceLogoutListener(activity));
            activity.confirmDialog.show(activity.getSupportFragmentManager(), "GenericBinaryPopupFragment");
        }
    }
}
