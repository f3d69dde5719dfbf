/*
 * Dialog button listener that forwards any click to the ConfirmDialog's listener as onConfirm.
 */
package app.dialog;

import android.content.DialogInterface;

public final class FirstActionClickListener implements DialogInterface.OnClickListener {
    public final ConfirmDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The listener is read at click time, so one set after this object is built is still used.
        this.dialog.listener.onConfirm();
    }

    public FirstActionClickListener(ConfirmDialog confirmDialog) {
        this.dialog = confirmDialog;
    }
}
