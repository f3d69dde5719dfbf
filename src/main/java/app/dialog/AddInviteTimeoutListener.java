/*
 * When the transfer session reports progress, removes this friend's entry from the dialog's
 * pending emails and, unless the dialog is paused, shows a long toast with the invite-adding
 * timeout text.
 */
package app.dialog;

import android.widget.Toast;

import com.privevex.R;

import app.device.packet.TransferSession;

public final class AddInviteTimeoutListener implements TransferSession.ProgressListener {
    public final InviteFriendDialog fragment;
    public final int friendIndex;

    public AddInviteTimeoutListener(final InviteFriendDialog fragment, final int friendIndex) {
        this.fragment = fragment;
        this.friendIndex = friendIndex;
    }

    @Override
    public final void onProgress(int retries) {
        // The retry count is ignored, and the removal happens even while paused; only the toast
        // depends on the paused flag.
        fragment.pendingEmails.remove(friendIndex);
        if (!fragment.paused) {
            Toast.makeText(fragment.context,
                    fragment.getString(R.string.invite_friend_invite_adding_timeout),
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
