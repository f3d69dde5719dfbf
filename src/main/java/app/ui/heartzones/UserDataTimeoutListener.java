/*
 * Receives the progress report of the user-data TransferSession that HeartRateFragment.onUpdate
 * creates, and answers it with a short timeout toast. It reads the owner only through its
 * BaseFragment paused flag and context.
 */
package app.ui.heartzones;

import android.widget.Toast;

import app.device.packet.TransferSession;
import app.map.BaseFragment;

import com.privevex.R;

public final class UserDataTimeoutListener implements TransferSession.ProgressListener {
    public final HeartRateFragment owner;

    public UserDataTimeoutListener(HeartRateFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int requestType) {
        BaseFragment baseFragment = this.owner;

        // Toasts only when the owner's paused flag is false; requestType is not used.
        if (!baseFragment.paused) {
            Toast.makeText(baseFragment.context, R.string.user_data_retrieve_timeout, Toast.LENGTH_SHORT).show();
        }
    }
}
