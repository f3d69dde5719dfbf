/*
 * Lets the user rename the track behind one history row. Through the HistoryFragment held as the
 * adapter's listener, which tracks the open dialog in its updateTask field, it dismisses any
 * earlier dialog, builds an EditTextDialog from string resources and the track's current label,
 * stores it and shows it.
 */
package app.feed;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privevex.R;

import app.dialog.BaseDialogFragment;
import app.dialog.EditTextDialog;
import app.performance.history.HistoryHolder;
import app.performance.history.HistoryFragment;

public final class EditNameClick implements View.OnClickListener {
    public final HistoryAdapter presenter;
    public final HistoryItem item;

    public EditNameClick(HistoryAdapter historyAdapter, HistoryItem historyItem) {
        this.presenter = historyAdapter;
        this.item = historyItem;
    }

    @Override
    public final void onClick(View view) {
        HistoryAdapter historyAdapter = this.presenter;
        HistoryItem historyItem = this.item;
        Split track = historyItem.track;
        HistoryFragment fragment = (HistoryFragment) historyAdapter.listener;

        // Close a dialog that is still open before showing a new one
        BaseDialogFragment previousDialog = fragment.updateTask;
        if (previousDialog != null) {
            previousDialog.dismiss();
            fragment.updateTask = null;
        }

        EditTextDialog dialog = new EditTextDialog(fragment.getString(R.string.history_edit_name_title), fragment.getString(R.string.history_edit_name_description),
                fragment.getString(R.string.history_edit_name_update), fragment.getString(R.string.history_edit_name_cancel), track.label, 32, 97,
                new HistoryHolder(fragment, track));
        // Stored before show so that the next click on any edit button finds this dialog and
        // dismisses it.
        fragment.updateTask = dialog;
        // The fragment's context must be an AppCompatActivity, because the dialog is shown with
        // that activity's support fragment manager.
        dialog.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(), "GenericEditDialog");
    }
}
