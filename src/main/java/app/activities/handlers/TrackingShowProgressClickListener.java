/*
 * Click handler that expands the altitude profile: it shows the down image, hides the up image and
 * calls showAltitudeProfile. TrackingHideProgressClickListener does the reverse.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.Tracking_Activity;

public final class TrackingShowProgressClickListener implements View.OnClickListener {
    public final Tracking_Activity activity;

    public TrackingShowProgressClickListener(Tracking_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Tracking_Activity tracking_Activity = this.activity;
        tracking_Activity.altitudeDownImage.setVisibility(View.VISIBLE);
        tracking_Activity.altitudeUpImage.setVisibility(View.GONE);
        tracking_Activity.showAltitudeProfile();
    }
}
