/*
 * Runnable that calls the friends finder activity's startStatusPolling each time it runs; the
 * polling itself lives in the activity.
 */
package app.activities.handlers;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderUpdateRunnable implements Runnable {
    public final FriendsFinder_Activity activity;

    public FriendsFinderUpdateRunnable(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.startStatusPolling();
    }
}
