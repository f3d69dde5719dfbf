/*
 * Progress listener reporting a failed logout: unless the tracking screen is paused, it closes any
 * open confirm dialog. It then shows a new one with the failed title and text plus retry and force
 * choices, whose answers go to a TrackingRestartListener.
 */
package app.activities.handlers;

import app.dialog.ConfirmDialog;
import app.device.packet.TransferSession;

import com.privevex.R;
import com.privevex.activities.Tracking_Activity;

public final class TrackingLogoutFailedListener implements TransferSession.ProgressListener {
    public final Tracking_Activity activity;

    public TrackingLogoutFailedListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(int i) {
        Tracking_Activity tracking_Activity = this.activity;
        if (!tracking_Activity.paused) {
            // Dismissed first so that confirmDialog only ever refers to the dialog now on screen.
            tracking_Activity.dismissConfirmDialog();
            ConfirmDialog confirmDialog = new ConfirmDialog();
            // Assigned before show, so the field already points at this dialog when it appears.
            tracking_Activity.confirmDialog = confirmDialog;
            confirmDialog.configure(tracking_Activity.getString(R.string.logout_dialog_failed_title), tracking_Activity.getString(R.string.logout_dialog_failed_text), tracking_Activity.getString(R.string.logout_dialog_failed_retry), tracking_Activity.getString(R.string.logout_dialog_failed_force), new TrackingRestartListener(tracking_Activity));
            tracking_Activity.confirmDialog.show(tracking_Activity.getSupportFragmentManager(), "GenericBinaryPopupFragment");
        }
    }
}
