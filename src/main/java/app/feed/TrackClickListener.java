/*
 * Opens tracking from a feed entry by passing its user id, subtype, user name, race name and
 * timestamp to the FeedFragment behind the adapter's listener.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;

public final class TrackClickListener implements View.OnClickListener {
    public final FeedAdapter host;
    public final FeedEntry track;

    public TrackClickListener(FeedAdapter host, FeedEntry track) {
        this.host = host;
        this.track = track;
    }

    @Override
    public final void onClick(View view) {
        ((FeedFragment)host.listener).openTracking(track.userId, track.subtype, track.userName, track.raceName, track.timestamp);
    }
}
