/*
 * Handles the confirmation dialog for removing a friend known only by a numeric id on
 * Friends_Activity. On confirm it builds a 17-byte request from the tier session payload and the
 * id, then hands it to a new TransferSession whose timeout path reports through
 * RemoveTimeoutCallback. On cancel it shows an abort toast.
 */
package app.activities.handlers;

import android.widget.Toast;

import app.common.ChartStyler;
import app.dialog.ConfirmDialog;
import app.device.packet.TransferSession;
import app.codec.MapUtils;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

public class FriendRemoveByIdCallback implements ConfirmDialog.ConfirmListener {
    public final Friends_Activity activity;
    public final long friendId;

    public FriendRemoveByIdCallback(Friends_Activity a, long beep) {
        this.activity = a;
        this.friendId = beep;
    }

    @Override
    public void onConfirm() {
        // Without tier data there is no session payload to send, so the activity is closed
        // instead.
        if(!TierStateManager.getInstance().hasTierData()) {
            this.activity.finish();
            return;
        }
        // command byte, 12-byte session payload, 4-byte friend id
        final byte[] buffer =  new byte[1+12+4];
        byte[] typeBytes = MapUtils.intToBytes(20);
        buffer[0] = typeBytes[0];
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, buffer, 1, 12);
        System.arraycopy(MapUtils.longToBytes(this.friendId), 0, buffer, 13, 4);
        // The earlier pending task is cancelled first, so pendingTask only ever holds one transfer
        // session.
        this.activity.cancelPendingTask();
        this.activity.pendingTask = new TransferSession(this.activity, this.activity.getString(R.string.manage_friends_remove), buffer, 3, 1000L, 1000L, new RemoveTimeoutCallback(this), 0, true);
    }

    @Override
    public void onCancel() {
        ChartStyler.showToast(this.activity, R.string.accept_friend_remove_abort, this.activity, Toast.LENGTH_SHORT);
    }
}
