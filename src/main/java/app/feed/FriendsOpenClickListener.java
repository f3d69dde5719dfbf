/*
 * On click, opens Friends_Activity from the feed. The FeedFragment behind the adapter's listener
 * supplies the context and starts the activity.
 */
package app.feed;

import android.content.Intent;
import android.view.View;

import app.mainmenu.FeedFragment;

import com.privevex.activities.Friends_Activity;

public final class FriendsOpenClickListener implements View.OnClickListener {
    public final FeedAdapter adapter;
    public final FeedEntry entry;

    public FriendsOpenClickListener(FeedAdapter adapterIn, FeedEntry toB) {
        this.adapter=adapterIn;
        this.entry=toB;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.adapter;
        FeedAdapter.FeedListener listener = feedAdapter.listener;
        FeedFragment trackingFragment = (FeedFragment) listener;
        Intent intent = new Intent(trackingFragment.context, Friends_Activity.class);
        // REORDER_TO_FRONT brings an existing Friends_Activity in the task forward instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        trackingFragment.startActivity(intent);
    }
}
