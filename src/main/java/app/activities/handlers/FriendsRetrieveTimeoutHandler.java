package app.activities.handlers;

import android.widget.Toast;

import app.common.ChartStyler;

import app.device.packet.TransferSession;
import com.privevex.R;
import com.privevex.activities.Friends_Activity;

/**
 * A handler used to handle friend retrieval timeouts.
 * Checks for service timeouts when retrieving the friends list, and informs the user.
 */
public final class FriendsRetrieveTimeoutHandler implements TransferSession.ProgressListener {
    public final Friends_Activity friendsActivity;

    public FriendsRetrieveTimeoutHandler(final Friends_Activity friendsActivity) {
        this.friendsActivity = friendsActivity;
    }

    /**
     * @see TransferSession.ProgressListener#onProgress(int)
     */
    @Override
    public final void onProgress(final int rawTimeout) {
        // Only inform the user while the activity is in the foreground
        if ( !friendsActivity.paused ) {
            // Short toast for the retrieve timeout, shown only while the screen is in the
            // foreground. The raw timeout value is ignored, so every timeout is handled the same
            // way.
            ChartStyler.showToast(friendsActivity, R.string.manage_friends_retrieve_timeout, friendsActivity, Toast.LENGTH_SHORT);
        }
    }
}
