/*
 * Click handler that recenters the friends finder map on the last known location: it hides hints
 * and turns auto-centering back on, then, if a location exists, moves the map there and shows the
 * coordinates in a long toast.
 */
package app.activities.handlers;

import android.location.Location;
import android.view.View;
import android.widget.Toast;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderLocationClickListener implements View.OnClickListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderLocationClickListener(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        FriendsFinder_Activity friendsFinder_Activity = this.activity;
        friendsFinder_Activity.hideAllHints();
        friendsFinder_Activity.autoCenter = true;
        Location location = friendsFinder_Activity.lastLocation;
        // With no location yet, only the hint and auto-center changes take effect and the map
        // stays where it is.
        if (location != null) {
            friendsFinder_Activity.mapViewHelper.moveTo(location.getLatitude(), friendsFinder_Activity.lastLocation.getLongitude());
            // Five decimals each, e.g. 48.1234567 and 11.5 show as "48.12346, 11.50000";
            // String.format without a locale uses the default one.
            Toast.makeText(friendsFinder_Activity, String.format("%.5f, %.5f", new Object[]{Double.valueOf(friendsFinder_Activity.lastLocation.getLatitude()), Double.valueOf(friendsFinder_Activity.lastLocation.getLongitude())}), Toast.LENGTH_LONG).show();
        }
    }
}
