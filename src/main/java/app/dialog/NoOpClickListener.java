/*
 * Shared dialog click listener whose onClick only copies ConfirmStopDialog.RESULT_NONE into a
 * local variable, so a click changes no state.
 */
package app.dialog;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int result = ConfirmStopDialog.RESULT_NONE;
    }
}
