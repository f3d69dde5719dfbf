package app.activities.handlers;

import android.widget.Toast;

import app.common.ChartStyler;

import app.device.packet.TransferSession;
import com.privevex.R;
import com.privevex.activities.Friends_Activity;

/**
 * A listener used to handle friend accept timeouts.
 * Checks for service timeouts when accepting a friend request, and informs the user.
 */
public final class FriendAcceptTimeoutListener implements TransferSession.ProgressListener {
    public final Friends_Activity activity;

    public FriendAcceptTimeoutListener(final Friends_Activity activity) {
        this.activity = activity;
    }

    /**
     * Called when accepting a friend times out. The raw timeout value is ignored, and a paused
     * screen gets no message.
     */
    @Override
    public final void onProgress(final int rawTimeout) {
        // Only inform the user while the activity is in the foreground
        if (!activity.paused) {
            ChartStyler.showToast(activity, R.string.accept_friend_accepting_timeout, activity, Toast.LENGTH_SHORT);
        }
    }
}
