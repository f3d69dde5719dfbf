/*
 * Click handler that turns off route display on the finder screen: it hides the disable-route
 * control, clears routeActive and removes the drawn route from the map.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.FriendsFinder_Activity;

/**
 * A listener that closes the route panel and clears the route from the map.
 */
public final class FriendsFinderToggleClickListener implements View.OnClickListener {
    public final FriendsFinder_Activity activity;

    public FriendsFinderToggleClickListener(final FriendsFinder_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View clickView) {
        // The route panel comes back only when a friend is being followed, meaning followedId is
        // zero or more.
        if ( activity.followedId >= 0 ) {
            activity.routeLayout.setVisibility(View.VISIBLE);
        }
        activity.disableRouteLayout.setVisibility(View.GONE);

        activity.routeActive = false;
        // The map may not exist yet, so clearing the route is skipped while it is null.
        if (activity.mapViewHelper.map != null) {
            activity.mapViewHelper.map.clearRoute();
        }
    }
}
