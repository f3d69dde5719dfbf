/*
 * Dialog button listener that casts the dialog's callback to HistoryHolder and checks that it is
 * non-null, doing nothing more.
 */
package app.dialog;

import android.content.DialogInterface;

import app.performance.history.HistoryHolder;

import java.util.Objects;

public final class CheckedClickListener implements DialogInterface.OnClickListener {
    public final EditTextDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // This throws ClassCastException for a callback of another type and NullPointerException
        // for a null one.
        Objects.requireNonNull((HistoryHolder) this.dialog.callback);
    }

    public CheckedClickListener(EditTextDialog editTextDialog) {
        this.dialog = editTextDialog;
    }
}
