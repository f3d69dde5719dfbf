/*
 * Click handler for a feed entry that opens Tracking_Activity for the event the entry describes.
 * It sends the entry as a Parcelable PrivateEvent extra and waits for a result under request code
 * 10964.
 */
package app.feed;

import android.content.Intent;
import android.view.View;

import com.privevex.activities.Tracking_Activity;

import app.mainmenu.FeedFragment;

import java.util.Objects;

public final class TrackingClick implements View.OnClickListener {
    public final FeedAdapter presenter;
    public final FeedEntry item;

    public TrackingClick(FeedAdapter feedAdapter, FeedEntry feedEntry) {
        this.presenter = feedAdapter;
        this.item = feedEntry;
    }

    @Override
    public final void onClick(View view) {
        FeedAdapter feedAdapter = this.presenter;
        FeedEntry feedEntry = this.item;
        FeedFragment fragment = (FeedFragment) feedAdapter.listener;
        Objects.requireNonNull(fragment);
        // The fields are mapped as follows: user id becomes event id, subtype becomes user type,
        // race name becomes event name, timestamp becomes start time and user name becomes event
        // code.
        PrivateEvent privateEvent = new PrivateEvent(feedEntry.userId, feedEntry.subtype, feedEntry.raceName, feedEntry.timestamp, feedEntry.userName);
        Intent intent = new Intent(fragment.context, Tracking_Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // This extra is always 3. It is separate from privateEvent.userType, which carries the
        // feed entry's subtype, the event number.
        intent.putExtra("userType", 3);
        intent.putExtra("privateEvent", privateEvent);
        fragment.startActivityForResult(intent, 10964);
    }
}
