/*
 * Holds the tracking activity for use as a stop-confirmation listener; its body adds only that
 * field and its constructor.
 */
package app.activities.handlers;

import app.dialog.ConfirmStopDialog;

import com.privevex.activities.Tracking_Activity;

public final class TrackingListenerStub implements ConfirmStopDialog.ConfirmStopListener {

    public final Tracking_Activity activity;

    public TrackingListenerStub(Tracking_Activity activity) {
        this.activity = activity;
    }

}
