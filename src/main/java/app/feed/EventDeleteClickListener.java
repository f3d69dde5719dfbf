/*
 * Asks for confirmation before deleting a history entry. On click it replaces the
 * HistoryFragment's listTask with a ConfirmDialog whose answer goes to an EventDeleteHandler for
 * the row's Split track. The deletion itself is left to that handler.
 */
package app.feed;

import android.view.View;

import app.dialog.ConfirmDialog;
import app.performance.history.EventDeleteHandler;
import app.performance.history.HistoryFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.privevex.R;

public final class EventDeleteClickListener implements View.OnClickListener {
    public final HistoryAdapter adapter;
    public final HistoryItem eventEntry;

    public EventDeleteClickListener(HistoryAdapter adapter, HistoryItem historyItem) {
        this.adapter = adapter;
        this.eventEntry = historyItem;
    }
    @Override
    public final void onClick(View view) {
        HistoryAdapter historyAdapter =this.adapter;
        Split track = this.eventEntry.track;

        final HistoryFragment historyFragment;
        // The adapter's listener must be a HistoryFragment, and the fragment's context an
        // AppCompatActivity, or the casts here throw.
        historyFragment = (HistoryFragment)historyAdapter.listener;
        // An earlier dialog is dismissed and cleared, so only one confirmation is shown at a time.
        if(historyFragment.listTask != null) {
            historyFragment.listTask.dismiss();
            historyFragment.listTask = null;
        }
        historyFragment.listTask = new ConfirmDialog();
        ((ConfirmDialog) historyFragment.listTask).configure(historyFragment.getString(R.string.manage_events_delete_dialog_title), historyFragment.getString(R.string.manage_events_delete_dialog_text), historyFragment.getString(R.string.manage_events_delete_dialog_yes), historyFragment.getString(R.string.manage_events_delete_dialog_no), new EventDeleteHandler(historyFragment, track));
        historyFragment.listTask.show(((AppCompatActivity)historyFragment.context).getSupportFragmentManager(), "GenericBinaryDialog");
    }
}
