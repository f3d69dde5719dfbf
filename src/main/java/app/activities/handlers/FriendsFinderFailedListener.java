package app.activities.handlers;

import android.widget.Toast;

import app.device.packet.TransferSession;
import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

/**
 * A listener used to handle a failed friends finder request.
 * Informs the user and closes the screen.
 */
public final class FriendsFinderFailedListener implements TransferSession.ProgressListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderFailedListener(final FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(final int rawTimeout) {
        // Only inform the user while the activity is in the foreground
        if (!activity.paused) {
            Toast.makeText(activity, activity.getString(R.string.friends_finder_creation_failed), Toast.LENGTH_LONG).show();
        }
        // Finishes even while paused, so the screen closes although no message was shown.
        activity.finish();
    }
}
