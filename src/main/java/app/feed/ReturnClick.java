/*
 * Click handler for a feed entry that sends the user to a new RacesFragment through the
 * FeedFragment held as the adapter's listener.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;
import app.mainmenu.RacesFragment;

import java.util.Objects;

public final class ReturnClick implements View.OnClickListener {
    public final FeedAdapter presenter;
    public final FeedEntry item;

    public ReturnClick(FeedAdapter feedAdapter, FeedEntry feedEntry) {
        this.presenter = feedAdapter;
        this.item = feedEntry;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.presenter;
        FeedEntry feedEntry = this.item;
        int type = feedEntry.type;
        // The listener must be a FeedFragment; if it is null, requireNonNull throws before the
        // fragment swap.
        FeedFragment fragment = (FeedFragment) feedAdapter.listener;
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new RacesFragment());
    }
}
