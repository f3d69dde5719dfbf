/*
 * Click handler that starts following a route: it uses the activity's followed record when one is
 * held, and otherwise searches the position records for the one whose timestamp equals followedId.
 */
package app.activities.handlers;

import android.view.View;

import app.ride.PositionRecord;

import com.privevex.activities.FriendsFinder_Activity;

import java.util.Iterator;

public final class FriendsFinderSelectClickListener implements View.OnClickListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderSelectClickListener(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        FriendsFinder_Activity friendsFinder_Activity = this.activity;
        PositionRecord positionRecord = friendsFinder_Activity.followed;
        // Fallback when no record object is held: only the id is left, so it is matched against
        // each record's timestamp and the first match is followed.
        if (positionRecord == null) {
            Iterator<PositionRecord> it = friendsFinder_Activity.positionRecords.iterator();
            while (true) {
                // No record matched the id, so the click has no effect.
                if (!it.hasNext()) {
                    return;
                }
                PositionRecord positionRecord2 = it.next();
                if (positionRecord2.timestamp == friendsFinder_Activity.followedId) {
                    friendsFinder_Activity.followRoute(positionRecord2);
                    return;
                }
            }
        } else {
            friendsFinder_Activity.followRoute(positionRecord);
        }
    }
}
