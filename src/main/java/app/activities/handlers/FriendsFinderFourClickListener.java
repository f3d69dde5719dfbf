/*
 * Click handler that switches the friends finder activity to mode 4 on every click; the clicked
 * view itself is never read.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderFourClickListener implements View.OnClickListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderFourClickListener(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.setMode(4);
    }
}
