/*
 * Handles the create-training button: non-premium users without slots get an upgrade prompt, users
 * without tier data get a login prompt, and otherwise the name, mode and invite lists are packed
 * into one packet. That packet is handed to a new TransferSession stored on the fragment after the
 * previous one is stopped, with TrainingTimeoutListener as its progress callback.
 */
package app.training.menu;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ConfirmDialog;
import app.device.packet.TransferSession;
import app.feed.FriendEntry;
import app.codec.MapUtils;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;

import com.privevex.R;

public final class CreateTrainingClickListener implements View.OnClickListener {

	public final TrainingMenuFragment fragment;

	public CreateTrainingClickListener(TrainingMenuFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		TrainingMenuFragment fragment = this.fragment;
		// The slot check runs first, so a non-premium user with no slots sees the upgrade prompt
		// even when tier data is missing.
		if (!TierState.getInstance().isPremium() && TierState.getInstance().slots <= 0) {
			// Any showing confirm dialog is dismissed before the field is reassigned.
			fragment.dismissConfirmDialog();
			fragment.confirmDialog = new ConfirmDialog();
			fragment.confirmDialog.configure(fragment.getString(R.string.no_plafond_title),
					fragment.getString(R.string.no_plafond_text), fragment.getString(R.string.no_plafond_yes),
					fragment.getString(R.string.no_plafond_no), new PremiumUpgradeListener(fragment));
			fragment.confirmDialog.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(),
					"GenericBinaryPopupFragment");
		} else if (!TierStateManager.getInstance().hasTierData()) {
			fragment.dismissConfirmDialog();
			fragment.confirmDialog = new ConfirmDialog();
			fragment.confirmDialog.configure(fragment.getString(R.string.need_to_login_title),
					fragment.getString(R.string.need_to_login_description),
					fragment.getString(R.string.need_to_login_yes), fragment.getString(R.string.need_to_login_no),
					new TrainingPlansListener(fragment));
			fragment.confirmDialog.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(),
					"GenericBinaryPopupFragment");
		} else {
			fragment.trainingName = fragment.trainingNameEditText.getText().toString();
			byte[] nameBytes = MapUtils.stringToBytes(fragment.trainingName);

			// command, 12 byte session, name length, name, type,
			// athlete count, athlete ids, friend count, friend ids
			int headerLength = nameBytes.length + 17;
			int athletesLength = fragment.invitedAthletes.size() * 4 + headerLength;
			byte[] packet = new byte[fragment.invitedSpectators.size() * 4 + athletesLength];
			// Each one-byte field takes element 0 of the MapUtils.intToBytes result.
			packet[0] = MapUtils.intToBytes(30)[0];
			System.arraycopy(TierStateManager.getInstance().getPayload(), 0, packet, 1, 12);
			packet[13] = MapUtils.intToBytes(nameBytes.length)[0];
			System.arraycopy(nameBytes, 0, packet, 14, nameBytes.length);
			int offset = nameBytes.length + 14;
			packet[offset] = MapUtils.intToBytes(fragment.spectateMode)[0];
			offset++;
			packet[offset] = MapUtils.intToBytes(fragment.invitedAthletes.size())[0];
			offset++;
			for (FriendEntry entry : fragment.invitedAthletes) {
				// Every invitee id is narrowed to int and written as 4 bytes, matching the 4 bytes
				// per entry counted above.
				System.arraycopy(MapUtils.intToBytes((int) entry.userId), 0, packet, offset, 4);
				offset += 4;
			}
			packet[offset] = MapUtils.intToBytes(fragment.invitedSpectators.size())[0];
			offset++;
			for (FriendEntry entry : fragment.invitedSpectators) {
				System.arraycopy(MapUtils.intToBytes((int) entry.userId), 0, packet, offset, 4);
				offset += 4;
			}
			fragment.stopTransferSession();
			fragment.transferSession = new TransferSession(fragment.context,
					fragment.getString(R.string.training_create_creating), packet, 2, 1000L, 1000L,
					new TrainingTimeoutListener(fragment), 0, true);
		}
	}
}
