/*
 * Each time the remove session reports progress, shows a short remove-timeout toast through the
 * dialog held by the owning RemoveInviteAction.
 */
package app.dialog;

import android.widget.Toast;

import com.privevex.R;

import app.device.packet.TransferSession;

public final class RemoveInviteTimeoutListener implements TransferSession.ProgressListener {
    public final RemoveInviteAction owner;

    public RemoveInviteTimeoutListener(final RemoveInviteAction owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int retry) {
        // The retry count is ignored, and no toast is shown while the dialog is paused.
        if (!owner.activity.paused) {
            Toast.makeText(owner.activity.context,
                    owner.activity.getString(R.string.invite_friend_invite_remove_timeout),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
