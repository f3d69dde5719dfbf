/*
 * Dialog button listener that forwards any click to the ConfirmDialog's listener as onCancel.
 */
package app.dialog;

import android.content.DialogInterface;

public final class SecondActionClickListener implements DialogInterface.OnClickListener {
    public final ConfirmDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The listener is read at click time; a null listener throws NullPointerException.
        this.dialog.listener.onCancel();
    }

    public SecondActionClickListener(ConfirmDialog confirmDialog) {
        this.dialog = confirmDialog;
    }
}
