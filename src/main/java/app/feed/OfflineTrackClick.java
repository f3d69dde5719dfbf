/*
 * Click handler attached to each offline track's select button, holding the adapter and the row's
 * item; the cast in onClick throws ClassCastException if the adapter's listener is some other
 * OfflineTracksListener.
 */
package app.feed;

import android.view.View;

import app.ui.heartzones.OfflineMapsFragment.MainMenuFragmentListener;

import java.util.Objects;

public final class OfflineTrackClick implements View.OnClickListener {
    public final OfflineTracksAdapter adapter;
    public final OfflineItem item;

    public OfflineTrackClick(OfflineTracksAdapter offlineTracksAdapter, OfflineItem offlineItem) {
        this.adapter = offlineTracksAdapter;
        this.item = offlineItem;
    }

    @Override
    public final void onClick(View view) {
        // Selecting a track only checks that the listener is set
        Objects.requireNonNull((MainMenuFragmentListener) this.adapter.listener);
    }
}
