/*
 * Click handler that switches the friends list adapter between normal and removable mode and
 * redraws the list.
 */
package app.activities.handlers;

import android.view.View;

import app.feed.FriendListAdapter;

import com.privevex.activities.Friends_Activity;

public final class FriendsToggleClickListener implements View.OnClickListener {
    public final Friends_Activity activity;

    public FriendsToggleClickListener(final Friends_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View clickView) {
        final FriendListAdapter feedAdapter = activity.friendsAdapter;
        // XOR with true negates the flag, so false becomes true and true becomes false on each
        // press.
        feedAdapter.removable ^= true;
        feedAdapter.notifyDataSetChanged();
    }
}
