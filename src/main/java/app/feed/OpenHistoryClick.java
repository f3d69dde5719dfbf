/*
 * Click handler for a feed entry that swaps the feed screen for a new HistoryFragment, using the
 * FeedFragment held as the adapter's listener.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;
import app.performance.history.HistoryFragment;

import java.util.Objects;

public final class OpenHistoryClick implements View.OnClickListener {
    public final FeedAdapter presenter;
    public final FeedEntry item;

    public OpenHistoryClick(FeedAdapter feedAdapter, FeedEntry feedEntry) {
        this.presenter = feedAdapter;
        this.item = feedEntry;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.presenter;
        FeedEntry feedEntry = this.item;
        int type = feedEntry.type;
        // The listener must be a FeedFragment; a null listener passes the cast and is stopped by
        // requireNonNull.
        FeedFragment fragment = (FeedFragment) feedAdapter.listener;
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new HistoryFragment());
    }
}
