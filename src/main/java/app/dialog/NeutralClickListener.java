/*
 * Forwards the neutral button's click to the owner's callback as onNeutral. The owner's callback
 * must be set before any click.
 */
package app.dialog;

import android.content.DialogInterface;

public final class NeutralClickListener implements DialogInterface.OnClickListener {
    public final ThreeButtonDialog owner;

    public NeutralClickListener(ThreeButtonDialog aOwner) {
        owner = aOwner;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        owner.callback.onNeutral();
    }
}
