/*
 * Click handler that collapses the altitude profile: it shows the up image, hides the down image
 * and calls hideAltitudeProfile with false. TrackingShowProgressClickListener does the reverse.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

public final class TrackingHideProgressClickListener implements View.OnClickListener {
    public final Tracking_Activity activity;

    public TrackingHideProgressClickListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Tracking_Activity tracking_Activity = this.activity;
        tracking_Activity.altitudeDownImage.setVisibility(View.GONE);
        tracking_Activity.altitudeUpImage.setVisibility(View.VISIBLE);
        tracking_Activity.hideAltitudeProfile(false);
    }
}
