/*
 * Forwards a click to the TrainingFragment behind the adapter's listener, opening tracking for the
 * event captured at bind time. TrainingAdapter binds it to rows of non-public events.
 */
package app.feed;

import android.view.View;

import app.mainmenu.TrainingFragment;

/**
 * The spectator button of a private training row.
 */
public final class RemoveClickListener implements View.OnClickListener {
    public final TrainingAdapter adapter;
    public final PrivateEvent event;

    public RemoveClickListener(TrainingAdapter adapter, PrivateEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    @Override
    public final void onClick(View view) {
        ((TrainingFragment)adapter.listener).openOwnEventTracking(event);
    }
}
