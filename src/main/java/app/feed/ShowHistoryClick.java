/*
 * Click handler that replaces the feed screen with a new StravaAccountFragment through the
 * FeedFragment held as the adapter's listener; it holds no feed entry.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;
import app.performance.history.StravaAccountFragment;

import java.util.Objects;

public final class ShowHistoryClick implements View.OnClickListener {
    public final FeedAdapter presenter;

    public ShowHistoryClick(FeedAdapter feedAdapter) {
        this.presenter = feedAdapter;
    }

    @Override
    public final void onClick(View view) {
        FeedFragment fragment = (FeedFragment) this.presenter.listener;
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new StravaAccountFragment());
    }
}
