/*
 * Opens the invite dialog in mode 2 over the fragment's spectator candidates and invited
 * spectators, dismissing any previous invite dialog and sizing it to 95% of the screen.
 */
package app.training.menu;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.InviteFriendToEventDialog;
import app.tier.state.TierState;

public final class InviteFriendsClickListener implements View.OnClickListener {

	public final TrainingMenuFragment fragment;

	public InviteFriendsClickListener(TrainingMenuFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		TrainingMenuFragment fragment = this.fragment;
		DisplayMetrics metrics = new DisplayMetrics();
		((AppCompatActivity) fragment.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		fragment.dismissInviteDialog();
		InviteFriendToEventDialog dialog = new InviteFriendToEventDialog();
		fragment.inviteDialog = dialog;
		// Unlike the athlete path there is no minus one and no empty-cap check, so an interval of
		// 0 still opens the dialog with a cap of 0.
		int maxFriends = TierState.getInstance().getCurrentTierInterval();
		double width = (float) metrics.widthPixels;
		double height = (float) metrics.heightPixels;
		InviteDialogListener listener = new InviteDialogListener(fragment);
		dialog.friends = fragment.spectatorCandidates;
		dialog.invitedFriends = fragment.invitedSpectators;
		dialog.maxInvites = maxFriends;
		dialog.inviteLimit = maxFriends;
		dialog.mode = 2;
		dialog.dialogWidth = (int) (width * 0.95);
		dialog.dialogHeight = (int) (height * 0.95);
		dialog.listener = listener;
		fragment.inviteDialog.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(),
				"InviteToEventDialogFragment");
	}
}
