/*
 * Invite dialog listener that only holds the training fragment and declares no methods.
 */
package app.training.menu;

import app.dialog.InviteFriendToEventDialog;

public final class InviteDialogListener implements InviteFriendToEventDialog.EventInviteListener {

	public final TrainingMenuFragment fragment;

	public InviteDialogListener(TrainingMenuFragment fragment) {
		this.fragment = fragment;
	}
}
