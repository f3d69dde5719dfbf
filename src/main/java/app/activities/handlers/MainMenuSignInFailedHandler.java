package app.activities.handlers;

import android.widget.Toast;

import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;
import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

/**
 * A handler used to handle sign in failures on the main menu.
 * Signs out and informs the user.
 */
public final class MainMenuSignInFailedHandler implements TransferSession.ProgressListener {
    public final MainMenu_Activity activity;

    public MainMenuSignInFailedHandler(final MainMenu_Activity activity) {
        this.activity = activity;
    }

    /**
     * @see TransferSession.ProgressListener#onTimeout(int)
     */
    @Override
    public final void onProgress(int rawTimeout) {
        // Signs out even while paused. Only the toast depends on the screen being in the
        // foreground, and the raw timeout value is ignored.
        TierStateManager.getInstance().signOut(false);

        // Only inform the user while the activity is in the foreground
        if ( !activity.paused ) {
            Toast.makeText(activity, activity.getString(R.string.sign_in_failed), Toast.LENGTH_LONG).show();
        }
    }
}
