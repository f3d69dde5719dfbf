/*
 * Click handler that calls requestShareToken on the share dialog with 1;
 * InviteFriendButtonListener passes 2 for the other button.
 */
package app.dialog;

import android.view.View;

/**
 * The share dialog's Facebook button.
 */
public final class InviteFriendButtonListenerAlt implements View.OnClickListener {
    public final PerformanceShareDialog dialog;

    public InviteFriendButtonListenerAlt(PerformanceShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        dialog.requestShareToken(1);
    }
}
