package app.activities.handlers;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderDelayedRunnable implements Runnable {
    public final FriendsFinder_Activity activity;

    public FriendsFinderDelayedRunnable(final FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each run hides the GPS indicator (state 3) on the finder screen.
        activity.updateGpsIndicator(3);
    }
}
