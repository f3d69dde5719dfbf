/*
 * Handles inviting athletes: when the current tier limit leaves no athlete slot, a confirm dialog
 * explains this and offers an upgrade; otherwise an invite dialog in mode 1 opens over the
 * fragment's athlete candidates. Both paths dismiss the previous dialog of their kind before
 * storing the new one on the fragment.
 */
package app.training.menu;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ConfirmDialog;
import app.dialog.InviteFriendToEventDialog;
import app.tier.state.TierState;

import com.privevex.R;

public final class InviteAthleteClickListener implements View.OnClickListener {

	public final TrainingMenuFragment fragment;

	public InviteAthleteClickListener(TrainingMenuFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		TrainingMenuFragment fragment = this.fragment;
		// The athlete cap is the tier limit minus one, so a limit of 1 or less means no slot.
		if (TierState.getInstance().getCurrentTierLimit() <= 1) {
			// no athlete slot left: the explanation depends on the tier
			int messageId;
			// Raw tiers 0, 17 and 18 each have their own message; any other tier gets an empty
			// body text.
			switch (TierState.getInstance().getRawTier()) {
				case 0:
					messageId = R.string.private_event_invite_no_athlete_slots_free;
					break;
				case 17:
					messageId = R.string.private_event_invite_no_athlete_slots_pt1;
					break;
				case 18:
					messageId = R.string.private_event_invite_no_athlete_slots_pt2;
					break;
				default:
					messageId = 0;
					break;
			}
			fragment.dismissConfirmDialog();
			fragment.confirmDialog = new ConfirmDialog();
			fragment.confirmDialog.configure(
					fragment.getString(R.string.private_event_invite_no_athlete_slots_dialog_title),
					messageId != 0 ? fragment.getString(messageId) : "",
					fragment.getString(R.string.private_event_invite_no_athlete_slots_dialog_yes),
					fragment.getString(R.string.private_event_invite_no_athlete_slots_dialog_no),
					new PremiumUpgradeFallbackListener(fragment));
			fragment.confirmDialog.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(),
					"GenericBinaryPopupFragment");
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			((AppCompatActivity) fragment.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			fragment.dismissInviteDialog();
			InviteFriendToEventDialog dialog = new InviteFriendToEventDialog();
			fragment.inviteDialog = dialog;
			// For a tier limit of 4, up to 3 athletes can be invited.
			int maxAthletes = TierState.getInstance().getCurrentTierLimit() - 1;
			double width = (float) metrics.widthPixels;
			double height = (float) metrics.heightPixels;
			InviteDialogListener listener = new InviteDialogListener(fragment);
			// The dialog gets the fragment's own list objects, not copies.
			dialog.friends = fragment.athleteCandidates;
			dialog.invitedFriends = fragment.invitedAthletes;
			dialog.maxInvites = maxAthletes;
			dialog.inviteLimit = maxAthletes;
			dialog.mode = 1;
			// 95% of the screen in each direction, for example 1080 by 2400 pixels gives 1026 by
			// 2280.
			dialog.dialogWidth = (int) (width * 0.95);
			dialog.dialogHeight = (int) (height * 0.95);
			dialog.listener = listener;
			fragment.inviteDialog.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(),
					"InviteToEventDialogFragment");
		}
	}
}
