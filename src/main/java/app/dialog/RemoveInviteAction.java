/*
 * Handles the answer to a confirm dialog about removing an invite. On confirm it builds a 17-byte
 * remove command and starts a new TransferSession on the owning dialog, replacing any pending
 * request. On cancel it only shows a short abort toast. Without tier data the dialog is dismissed
 * and nothing is sent.
 */
package app.dialog;

import android.widget.Toast;

import com.privevex.R;

import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;
import app.codec.MapUtils;

public class RemoveInviteAction implements ConfirmDialog.ConfirmListener {
    public final InviteFriendDialog activity;
    public final long inviteId;

    public RemoveInviteAction(final InviteFriendDialog activity, long inviteId) {
        this.activity = activity;
        this.inviteId = inviteId;
    }

    @Override
    public void onConfirm() {
        if (!TierStateManager.getInstance().hasTierData()) {
            activity.dismissSafely();
            return;
        }

        // Layout: command byte, 12-byte tier payload, 4-byte invite id
        final byte [] payload = new byte[17];
        // Only element 0 of the converted command value is copied into the payload.
        final byte [] command = MapUtils.intToBytes(19);
        payload[0] = command[0];
        // getPayload must return at least 12 bytes, or arraycopy throws.
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
        // Only the first 4 of the converted id's bytes are copied, and which part of the id they
        // hold depends on the byte order of longToBytes.
        System.arraycopy(MapUtils.longToBytes(inviteId), 0, payload, 13, 4);

        // The previous request is cancelled first, so pendingRequest tracks only one session at a
        // time.
        activity.cancelPendingRequest();
        // The session is kept in pendingRequest so a later cancelPendingRequest can stop it, and
        // RemoveInviteTimeoutListener receives its progress callbacks.
        activity.pendingRequest = new TransferSession(activity.context,
                activity.getString(R.string.invite_friend_invite_remove),
                payload,
                3,
                1500L,
                1000L,
                new RemoveInviteTimeoutListener(this),
                0,
                true
        );
    }

    @Override
    public void onCancel() {
        Toast.makeText(activity.context,
                activity.getString(R.string.invite_friend_invite_remove_abort),
                Toast.LENGTH_SHORT
        ).show();
    }
}
