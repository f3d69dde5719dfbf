/*
 * Click handler that passes its Track to onSelect on the TrackAdapter's listener, which is read
 * when the click happens.
 */
package app.feed;

import android.view.View;

public final class ItemDeleteClick implements View.OnClickListener {
    public final TrackAdapter presenter;
    public final Track item;

    public ItemDeleteClick(TrackAdapter trackAdapter, Track track) {
        this.presenter = trackAdapter;
        this.item = track;
    }

    @Override
    public final void onClick(View view) {
        this.presenter.listener.onSelect(this.item);
    }
}
