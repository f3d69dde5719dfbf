/*
 * Progress callback for the create-training session that shows the creation timeout toast on every
 * call unless the fragment is paused, ignoring the packet index.
 */
package app.training.menu;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class TrainingTimeoutListener implements TransferSession.ProgressListener {

	public final TrainingMenuFragment fragment;

	public TrainingTimeoutListener(TrainingMenuFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onProgress(int packetIndex) {
		TrainingMenuFragment fragment = this.fragment;
		if (!fragment.paused) {
			Toast.makeText(fragment.context, fragment.getString(R.string.training_create_creating_timeout),
					Toast.LENGTH_SHORT).show();
		}
	}
}
