/*
 * Handles the invite dialog's send button. It validates the typed email and rejects it when 10 or
 * more invites are listed or when it is already listed, then builds an add-invite packet and
 * starts a TransferSession for it. The email is stored in pendingEmails under the packet's
 * sequence byte, so InviteFriendDialog.onMessageReceived can match the reply, and
 * AddInviteTimeoutListener gets the same sequence. Without tier data the dialog is dismissed
 * instead.
 */
package app.dialog;

import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.privevex.R;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.feed.SentInvite;
import app.tier.state.TierStateManager;
import app.util.Charsets;

public final class InviteEmailClickListener implements View.OnClickListener {
    public final InviteFriendDialog dialog;

    public InviteEmailClickListener(InviteFriendDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        InviteFriendDialog fragment = dialog;

        String email = fragment.emailEditText.getText().toString();
        if (email.isEmpty()) {
            Toast.makeText(dialog.context, R.string.invite_friend_invite_adding_email_empty, Toast.LENGTH_LONG).show();
            fragment.markEmailInvalid();
        } else if (email.length() < 5) {
            Toast.makeText(dialog.context, R.string.invite_friend_invite_adding_email_too_small, Toast.LENGTH_LONG).show();
            fragment.markEmailInvalid();
        } else if (email.length() <= 48 && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // runtime max invites check
            if (fragment.friendRequests.size() < 10) {
                // Compared with equals, so the match is exact and case-sensitive.
                boolean duplicate = false;
                for (SentInvite invite : fragment.friendRequests) {
                    if (invite.email.equals(email)) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    Toast.makeText(dialog.context, R.string.invite_friend_invite_adding_email_pending, Toast.LENGTH_LONG).show();
                } else {
                    // Stored under the sequence before it is incremented, so the reply handler
                    // finds it under the sequence the reply carries.
                    fragment.pendingEmails.append(fragment.requestSequence, email);
                    String email2 = fragment.emailEditText.getText().toString();
                    // only send when the current user's tier data is available
                    if (TierStateManager.getInstance().hasTierData()) {
                        // Captured before the increment below, so it is the sequence written into
                        // the packet.
                        int currentRequest = fragment.requestSequence;
                        // packet structure:
                        // 1 - byte - protocol id
                        // 12 - 12 bytes - tier payload
                        // 1 - byte - request sequence
                        // 1 - byte - size of email
                        // n - bytes - email
                        int emailLen = email2.length();
                        // 1 + 12 + 1 + 1 header bytes plus the email; a 10-character email gives
                        // 25 bytes.
                        byte[] payload = new byte[15 + emailLen];
                        payload[0] = MapUtils.intToBytes(0x12)[0];
                        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
                        payload[13] = MapUtils.intToBytes(fragment.requestSequence)[0];
                        fragment.requestSequence++;
                        // Wraps 255 back to 0 so the sequence always fits the single packet byte.
                        if (fragment.requestSequence > 255)
                            fragment.requestSequence = 0;

                        // The length check above caps the email at 48 characters, so its length
                        // fits in one byte.
                        payload[14] = MapUtils.intToBytes(emailLen)[0];
                        System.arraycopy(email2.getBytes(Charsets.UTF8), 0, payload, 15, emailLen);
                        // send request
                        fragment.cancelPendingRequest();
                        // Kept in pendingRequest so a reply, onPause or the next request can
                        // cancel or close it.
                        fragment.pendingRequest = new TransferSession(fragment.context, fragment.getString(R.string.invite_friend_invite_adding), payload, 3, 1500L, 1000L, new AddInviteTimeoutListener(fragment, currentRequest), 0, true);
                    } else
                        fragment.dismissSafely();
                }
            } else {
                // Reached when 10 or more invites are already listed.
                Toast.makeText(fragment.context, R.string.invite_friend_invite_adding_email_too_many, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(dialog.context, R.string.invite_friend_invite_adding_email_invalid, Toast.LENGTH_LONG).show();
            fragment.markEmailInvalid();
        }
    }
}
