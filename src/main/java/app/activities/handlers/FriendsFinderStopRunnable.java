/*
 * Runnable that calls the friends finder activity's updateCountdown with false on each run; what
 * false selects is decided inside the activity.
 */
package app.activities.handlers;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderStopRunnable implements Runnable {
    public final FriendsFinder_Activity activity;

    public FriendsFinderStopRunnable(FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateCountdown(false);
    }
}
