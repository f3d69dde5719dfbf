package app.dialog;

import android.content.DialogInterface;

import app.activities.handlers.TrackingListenerStub;

/**
 * The stop button: stops tracking through the listener's activity; with no listener the click does
 * nothing.
 */
public final class ResumeTrackClickListener implements DialogInterface.OnClickListener {
    public final ConfirmStopDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ConfirmStopDialog.ConfirmStopListener confirmStopListener = this.dialog.listener;
        // The listener must be a TrackingListenerStub, or this cast throws.
        if (confirmStopListener != null) {
            ((TrackingListenerStub) confirmStopListener).activity.logout(true);
        }
    }

    public ResumeTrackClickListener(ConfirmStopDialog confirmStopDialog) {
        this.dialog = confirmStopDialog;
    }
}
