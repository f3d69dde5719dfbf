/*
 * Progress listener that, unless the friends screen is paused, shows a short toast with the
 * friend-removal timeout text. It reaches that screen through the activity field of the
 * FriendRemoveCallback it holds.
 */
package app.activities.handlers;

import android.widget.Toast;

import app.common.ChartStyler;
import app.device.packet.TransferSession;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

public final class FriendsRemoveTimeoutListener implements TransferSession.ProgressListener {
    public final FriendRemoveCallback activity;

    public FriendsRemoveTimeoutListener(FriendRemoveCallback activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(int i) {
        Friends_Activity friends_Activity = this.activity.activity;
        if (!friends_Activity.paused) {
            ChartStyler.showToast(friends_Activity, R.string.manage_friends_remove_timeout, friends_Activity, Toast.LENGTH_SHORT);
        }
    }
}
