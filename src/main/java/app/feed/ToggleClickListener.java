/*
 * Reports the row's position record to the FriendFinderAdapter's listener through
 * onFriendSelected, but only when the listener's isSelectionEnabled returns false; otherwise the
 * click does nothing.
 */
package app.feed;

import android.view.View;

import app.ride.PositionRecord;

public final class ToggleClickListener implements View.OnClickListener {
    public final FriendFinderAdapter adapter;
    public final PositionRecord record;

    public ToggleClickListener(FriendFinderAdapter adapter, PositionRecord record) {
        this.adapter = adapter;
        this.record = record;
    }

    @Override
    public final void onClick(View view) {
        if (!adapter.listener.isSelectionEnabled()) {
            adapter.listener.onFriendSelected(record);
        }
    }
}
