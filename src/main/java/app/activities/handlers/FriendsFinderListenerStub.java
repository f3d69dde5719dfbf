/*
 * Holds the friends finder activity for use as a marker-overlay click listener; its body adds only
 * that field and its constructor.
 */
package app.activities.handlers;

import app.map2.MarkerOverlay;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsFinderListenerStub implements MarkerOverlay.MarkerClickListener {

    public final FriendsFinder_Activity activity;

    public FriendsFinderListenerStub(FriendsFinder_Activity activity) {
        this.activity = activity;
    }
}
