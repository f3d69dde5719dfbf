package app.dialog;

import android.content.DialogInterface;

/**
 * Forwards any click to the owner's callback as onConfirm; set callback beforehand.
 */
public final class FilterClickListener implements DialogInterface.OnClickListener {
    public final ConfirmDialog2 owner;

    public FilterClickListener(ConfirmDialog2 aOwner) {
        owner = aOwner;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        owner.callback.onConfirm();
    }
}
