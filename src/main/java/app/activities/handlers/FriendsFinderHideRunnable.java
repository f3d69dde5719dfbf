/*
 * Runnable that hides the finder screen's plafond layout and then discards the activity's hide
 * handler, clearing its queued callbacks and messages so no pending hide runs again.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderHideRunnable implements Runnable {
    public final FriendsFinder_Activity activity;

    public FriendsFinderHideRunnable(final FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.plafondLayout.setVisibility(View.GONE);

        // The null check lets a later run still hide the layout after the handler has already been
        // dropped.
        if (activity.hideHandler != null) {
            activity.hideHandler.removeCallbacksAndMessages(null);
            activity.hideHandler = null;
        }
    }
}
