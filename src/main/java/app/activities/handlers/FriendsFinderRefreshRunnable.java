/*
 * Runnable whose only action is calling hideAllHints on the friends finder activity; it holds no
 * state, so it can run any number of times.
 */
package app.activities.handlers;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderRefreshRunnable implements Runnable {
    public final FriendsFinder_Activity activity;

    public FriendsFinderRefreshRunnable(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.hideAllHints();
    }
}
