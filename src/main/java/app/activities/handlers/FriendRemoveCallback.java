/*
 * Handles the confirmation dialog for removing a FriendEntry from Friends_Activity. Confirming
 * packs the session payload and the entry's userId into a 17-byte request and starts a
 * TransferSession whose timeout goes to FriendsRemoveTimeoutListener. Cancelling shows an abort
 * toast.
 */
package app.activities.handlers;

import android.widget.Toast;

import app.dialog.ConfirmDialog;
import app.device.packet.TransferSession;
import app.feed.FriendEntry;

import app.common.ChartStyler;
import app.tier.state.TierStateManager;
import app.codec.MapUtils;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

public class FriendRemoveCallback implements ConfirmDialog.ConfirmListener {
    public final Friends_Activity activity;
    public final FriendEntry friend;

    public FriendRemoveCallback(Friends_Activity a, FriendEntry e) {
        this.activity = a;
        this.friend = e;
    }

    @Override
    public void onConfirm() {
        // The request needs the tier payload. If it is missing, the activity finishes and nothing
        // is sent.
        if(!TierStateManager.getInstance().hasTierData()) {
            activity.finish();
            return;
        }
        // command byte, 12-byte session payload, 4-byte friend id
        final byte[] buffer =  new byte[1+12+4];
        byte[] typeBytes = MapUtils.intToBytes(24);
        buffer[0] = typeBytes[0];
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, buffer, 1, 12);
        System.arraycopy(MapUtils.longToBytes(friend.userId), 0, buffer, 13, 4);
        // Cancelling the old pending task before assigning the new one keeps a single session
        // alive.
        activity.cancelPendingTask();
        activity.pendingTask = new TransferSession(activity, activity.getString(R.string.manage_friends_remove), buffer, 3, 1000L, 1000L, new FriendsRemoveTimeoutListener(this), 0, true);
    }

    @Override
    public void onCancel() {
        ChartStyler.showToast(activity, R.string.manage_friends_remove_abort, activity, Toast.LENGTH_SHORT);
    }
}
