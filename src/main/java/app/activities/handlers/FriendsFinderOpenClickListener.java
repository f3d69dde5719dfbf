/*
 * Click handler that forwards every click to the friends finder activity's expandListIfNeeded,
 * passing nothing from the clicked view along.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderOpenClickListener implements View.OnClickListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderOpenClickListener(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.expandListIfNeeded();
    }
}
