package app.activities.handlers;

import android.widget.Toast;

import app.device.packet.TransferSession;
import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

/**
 * A listener used to handle a failed friends finder creation.
 * Informs the user and closes the screen.
 */
public final class FriendsFinderCreateFailedListener implements TransferSession.ProgressListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderCreateFailedListener(final FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(final int rawTimeout) {
        // Reset first, so the creation flag is cleared even when no message is shown. The screen
        // finishes whether or not it is paused.
        activity.creating = false;

        // Only inform the user while the activity is in the foreground
        if (!activity.paused) {
            Toast.makeText(activity, activity.getString(R.string.friends_finder_creation_failed), Toast.LENGTH_LONG).show();
        }

        // Leave the screen
        activity.finish();
    }
}
