/*
 * Forwards a click to the TrainingFragment behind the adapter's listener, which opens tracking for
 * the event captured when the row was bound. The cast fails if the listener is any other type.
 */
package app.feed;

import android.view.View;

import app.mainmenu.TrainingFragment;

/**
 * The spectator button of a public training row.
 */
public final class DeleteClickListener implements View.OnClickListener {
    public final TrainingAdapter adapter;
    public final PrivateEvent event;

    public DeleteClickListener(TrainingAdapter adapter, PrivateEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    @Override
    public final void onClick(View view) {
        ((TrainingFragment)adapter.listener).openOwnEventTracking(event);
    }
}
