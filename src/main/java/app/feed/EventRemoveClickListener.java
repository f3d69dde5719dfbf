/*
 * On click, replaces the FeedFragment's content with a fresh RacesFragment, the same as
 * EventFriendClickListener. Which entry was tapped does not matter.
 */
package app.feed;

import android.view.View;

import app.mainmenu.FeedFragment;
import app.mainmenu.RacesFragment;

public final class EventRemoveClickListener implements View.OnClickListener {
    public final FeedAdapter adapter;
    public final FeedEntry entry;

    public EventRemoveClickListener(FeedAdapter adapterIn, FeedEntry entryIn) {
        this.adapter =  adapterIn;
        this.entry = entryIn;
    }
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.adapter;
        // The feed listener is cast to FeedFragment, so it must be one.
        FeedAdapter.FeedListener feedListener = feedAdapter.listener;
        ((FeedFragment) feedListener).replaceFragment(new RacesFragment());
    }
}
