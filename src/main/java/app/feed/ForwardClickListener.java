/*
 * Replaces the feed screen with a new TrainingMenuFragment on click. The adapter's listener must
 * be a non-null FeedFragment, or the cast or requireNonNull throws.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;
import app.training.menu.TrainingMenuFragment;

import java.util.Objects;

public final class ForwardClickListener implements View.OnClickListener {
    public final FeedAdapter host;

    public ForwardClickListener(FeedAdapter host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        FeedFragment fragment = (FeedFragment)host.listener;
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new TrainingMenuFragment());
    }
}
