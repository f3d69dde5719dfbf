/*
 * Runnable that hides the tracking activity's search text with GONE, so the view also stops taking
 * layout space, each time it runs.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

public final class TrackingHideDetailsRunnable implements Runnable {
    public final Tracking_Activity activity;

    public TrackingHideDetailsRunnable(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.searchText.setVisibility(View.GONE);
    }
}
