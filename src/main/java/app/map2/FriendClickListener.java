/*
 * Starts following a friend when their view is clicked: it scans the activity's position records
 * for one whose timestamp equals the stored id and follows the first match.
 */
package app.map2;

import android.view.View;

import app.activities.handlers.FriendsFinderListenerStub;
import app.ride.PositionRecord;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendClickListener implements View.OnClickListener {
    public final MarkerOverlay adapter;
    public final int friendId;

    public FriendClickListener(MarkerOverlay adapter, int friendId) {
        this.adapter = adapter;
        this.friendId = friendId;
    }

    @Override
    public final void onClick(View view) {
        MarkerOverlay adapter = this.adapter;
        int friendId = this.friendId;

        // adapter.listener must be a FriendsFinderListenerStub; the int id is widened to long for
        // the comparison, and with no match nothing happens.
        FriendsFinder_Activity activity = ((FriendsFinderListenerStub) adapter.listener).activity;
        for (PositionRecord record : activity.positionRecords) {
            if (record.timestamp == friendId) {
                activity.startFollowing(record);
                break;
            }
        }
    }
}
