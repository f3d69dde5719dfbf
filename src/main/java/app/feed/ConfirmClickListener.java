/*
 * Handles a click on a feed entry by reading the entry's user id and casting the adapter's
 * listener to FeedFragment, which throws when the listener is null or of another type.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;

import java.util.Objects;

public final class ConfirmClickListener implements View.OnClickListener {
    public final FeedAdapter host;
    public final FeedEntry entry;

    public ConfirmClickListener(FeedAdapter host, FeedEntry entry) {
        this.host = host;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        long id = entry.userId;
        Objects.requireNonNull((FeedFragment)host.listener);
    }
}
