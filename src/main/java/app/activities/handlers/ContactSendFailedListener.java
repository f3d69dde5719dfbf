package app.activities.handlers;

import android.widget.Toast;

import app.device.packet.TransferSession;
import com.privevex.R;
import com.privevex.activities.ContactUs_Activity;

/**
 * A listener used to handle contact send failures.
 * Informs the user when a new contact request could not be sent.
 */
public final class ContactSendFailedListener implements TransferSession.ProgressListener {
    public final ContactUs_Activity activity;

    public ContactSendFailedListener(final ContactUs_Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the cannot-send message as a long toast, only while the screen is not paused. The raw
     * timeout value plays no part.
     */
    @Override
    public final void onProgress(final int rawTimeout) {
        // Only inform the user while the activity is in the foreground
        if (!activity.paused) {
            Toast.makeText(activity, activity.getString(R.string.contact_cant_send), Toast.LENGTH_LONG).show();
        }
    }
}
