package app.dialog;

import android.content.DialogInterface;

/**
 * Forwards the click to the owner's callback as onCancel; set callback beforehand.
 */
public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final ThreeButtonDialog owner;

    public NegativeClickListener(ThreeButtonDialog aOwner) {
        owner = aOwner;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        owner.callback.onCancel();
    }
}
