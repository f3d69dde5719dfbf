/*
 * Shows the friend-remove timeout message when its TransferSession calls onProgress. It uses the
 * activity of the FriendRemoveByIdCallback that started the session.
 */
package app.activities.handlers;

import app.common.ChartStyler;
import app.device.packet.TransferSession;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

public final class RemoveTimeoutCallback implements TransferSession.ProgressListener {
    public final FriendRemoveByIdCallback friendRemove;

    public RemoveTimeoutCallback(FriendRemoveByIdCallback handler) {
        this.friendRemove=handler ;
    }
    @Override
    public final void onProgress(int i) {
        Friends_Activity activityInstance = this.friendRemove.activity;
        // No toast is shown while the activity is paused, and the progress value is never read.
        // The duration 0 is Toast.LENGTH_SHORT.
        if(!activityInstance.paused){
            ChartStyler.showToast(activityInstance, R.string.manage_friends_remove_timeout, activityInstance,   0);
        }
    }
}
