/*
 * Click handler for a feed entry that swaps the feed screen for a new RacesFragment, using the
 * FeedFragment held as the adapter's listener.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;
import app.mainmenu.RacesFragment;

import java.util.Objects;

public final class FriendRemoveClick implements View.OnClickListener {
    public final FeedAdapter presenter;
    public final FeedEntry item;

    public FriendRemoveClick(FeedAdapter feedAdapter, FeedEntry feedEntry) {
        this.presenter = feedAdapter;
        this.item = feedEntry;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.presenter;
        FeedEntry feedEntry = this.item;
        int type = feedEntry.type;
        // The cast requires the listener to be a FeedFragment, and requireNonNull throws before
        // replaceFragment if it is null.
        FeedFragment fragment = (FeedFragment) feedAdapter.listener;
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new RacesFragment());
    }
}
