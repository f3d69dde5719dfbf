/*
 * Runnable that shows a long toast telling the user location access was denied; unlike the finder
 * failure listeners, it shows even while the activity is paused.
 */
package app.activities.handlers;

import android.widget.Toast;

import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderLocationDeniedRunnable implements Runnable {
    public final FriendsFinder_Activity activity;

    public FriendsFinderLocationDeniedRunnable(final FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, activity.getString(R.string.friends_finder_location_denied), Toast.LENGTH_LONG).show();
    }
}
