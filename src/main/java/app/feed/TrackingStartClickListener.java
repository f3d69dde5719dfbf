/*
 * Starts Tracking_Activity for a feed entry. It copies the entry's userId, subtype, raceName,
 * timestamp and userName into a PrivateEvent, then passes that event and a userType of 4 as intent
 * extras.
 */
package app.feed;

import android.content.Intent;
import android.view.View;

import app.mainmenu.FeedFragment;

import com.privevex.activities.Tracking_Activity;

public final class TrackingStartClickListener implements View.OnClickListener {
    public final FeedAdapter adapter;
    public final FeedEntry entry;

    public TrackingStartClickListener(FeedAdapter adapterIn, FeedEntry entry1) {
        this.adapter =  adapterIn;
        this.entry = entry1;
    }
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.adapter;
        FeedEntry feedEntry = this.entry;
        FeedAdapter.FeedListener feedListener = feedAdapter.listener;
        long userId = feedEntry.userId;
        int subtype = feedEntry.subtype;
        String raceName = feedEntry.raceName;
        long timestamp = feedEntry.timestamp;
        FeedFragment trackingFragment = (FeedFragment)feedListener;

        PrivateEvent privateEvent = new PrivateEvent(userId, subtype, raceName, timestamp, feedEntry.userName);
        Intent intent2 = new Intent(trackingFragment.context, Tracking_Activity.class);
        // Brings a running tracking activity forward instead of stacking a new one.
        intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent2.putExtra("userType", 4);
        // PrivateEvent must be Serializable or Parcelable for this putExtra call to accept it.
        intent2.putExtra("privateEvent", privateEvent);
        // The result comes back to the fragment's onActivityResult, tagged with request code
        // 10964.
        trackingFragment.startActivityForResult(intent2, 10964);
    }
}
