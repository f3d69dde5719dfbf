/*
 * Click handler that asks the share dialog for a share token by calling requestShareToken with 2;
 * InviteFriendButtonListenerAlt passes 1 instead.
 */
package app.dialog;

import android.view.View;

/**
 * The share dialog's share-link button.
 */
public final class InviteFriendButtonListener implements View.OnClickListener {
    public final PerformanceShareDialog dialog;

    public InviteFriendButtonListener(PerformanceShareDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.requestShareToken(2);
    }
}
