/*
 * Click handler for a feed entry that asks the FeedFragment, held as the adapter's listener, to
 * open tracking with the entry's user id, subtype, user name, race name and timestamp.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;

public final class EventClick implements View.OnClickListener {
    public final FeedAdapter presenter;
    public final FeedEntry item;

    public EventClick(FeedAdapter feedAdapter, FeedEntry feedEntry) {
        this.presenter = feedAdapter;
        this.item = feedEntry;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.presenter;
        FeedEntry feedEntry = this.item;
        ((FeedFragment) feedAdapter.listener).openTracking(feedEntry.userId, feedEntry.subtype, feedEntry.userName, feedEntry.raceName, feedEntry.timestamp);
    }
}
