package app.activities.handlers;

import android.widget.Toast;

import app.common.ChartStyler;

import app.device.packet.TransferSession;
import com.privevex.R;
import com.privevex.activities.Friends_Activity;

/**
 * A listener used to handle friend retrieval timeouts.
 * Checks for service timeouts when retrieving the friends list, and informs the user.
 */
public final class FriendsRetrieveTimeoutListener implements TransferSession.ProgressListener {
    public final Friends_Activity activity;

    public FriendsRetrieveTimeoutListener(final Friends_Activity activity) {
        this.activity = activity;
    }

    /**
     * Called when fetching the friends list times out. The raw timeout value is ignored, and
     * nothing is shown while the screen is paused.
     */
    @Override
    public final void onProgress(final int rawTimeout) {
        // Only inform the user while the activity is in the foreground
        if (!activity.paused) {
            ChartStyler.showToast(activity, R.string.manage_friends_retrieve_timeout, activity, Toast.LENGTH_SHORT);
        }
    }
}
