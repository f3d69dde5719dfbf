/*
 * Shows the same friends-retrieve timeout toast on each progress call, skipping it while the
 * training fragment is paused; the packet index is not used.
 */
package app.training.menu;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class FriendsTimeoutListener implements TransferSession.ProgressListener {

	public final TrainingMenuFragment fragment;

	public FriendsTimeoutListener(TrainingMenuFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onProgress(int packetIndex) {
		TrainingMenuFragment fragment = this.fragment;
		if (!fragment.paused) {
			Toast.makeText(fragment.context, fragment.getString(R.string.manage_friends_retrieve_timeout),
					Toast.LENGTH_SHORT).show();
		}
	}
}
