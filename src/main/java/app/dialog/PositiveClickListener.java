package app.dialog;

import android.content.DialogInterface;

/**
 * Forwards the click to the owner's callback as onConfirm; set callback beforehand.
 */
public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final ThreeButtonDialog owner;

    public PositiveClickListener(ThreeButtonDialog aOwner) {
        owner = aOwner;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        owner.callback.onConfirm();
    }
}
