/*
 * Click handler that switches the friends finder activity to mode 2 on every click; the clicked
 * view itself is never read.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderTwoClickListener implements View.OnClickListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderTwoClickListener(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.setMode(2);
    }
}
