/*
 * Progress listener that shows a short toast with the friends retrieval timeout text each time it
 * is notified, unless the activity is paused; the progress value passed in is ignored.
 */
package app.activities.handlers;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderTimeoutListener implements TransferSession.ProgressListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderTimeoutListener(FriendsFinder_Activity activity) {
        this.activity = activity;
    }


    @Override
    public final void onProgress(int i) {
        FriendsFinder_Activity friendsFinder_Activity = this.activity;
        // While paused, the notification is dropped rather than queued, so no toast appears later.
        if (!friendsFinder_Activity.paused) {
            Toast.makeText(friendsFinder_Activity, friendsFinder_Activity.getString(R.string.friends_finder_retrieve_friends_timeout), Toast.LENGTH_SHORT).show();
        }
    }

}
