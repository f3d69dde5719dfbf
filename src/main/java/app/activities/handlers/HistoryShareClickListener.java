package app.activities.handlers;

import android.os.Bundle;
import android.view.View;

import app.dialog.PerformanceShareDialog;

import com.privevex.activities.HistoryEntry_Activity;

/**
 * A listener to perform the sharing dialog pop-up when the sharing button is pressed.
 * Creates a PerformanceShareDialog when the sharing button is pressed.
 */
public final class HistoryShareClickListener implements View.OnClickListener {
    public final HistoryEntry_Activity activity;

    public HistoryShareClickListener(final HistoryEntry_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View clickView) {
        activity.dialog = new PerformanceShareDialog();
        // Each click builds a new dialog from this screen's intent extras and overwrites the
        // stored reference.
        final Bundle initBundle = activity.getIntent().getExtras();
        activity.dialog.setArguments(initBundle);
        activity.dialog.show(activity.getSupportFragmentManager(), "ShareDialogFragment");
    }
}
