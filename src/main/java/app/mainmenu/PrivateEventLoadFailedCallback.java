package app.mainmenu;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Shows a short "private event loading failed" toast on timeout. It only appears while paused is
 * false, and i is ignored.
 */
public final class PrivateEventLoadFailedCallback implements TransferSession.ProgressListener {
    public final TrainingFragment fragment;

    @Override
    public final void onProgress(int i) {
        TrainingFragment fragment = this.fragment;
        if (!fragment.paused) {
            Toast.makeText(fragment.context, fragment.getString(R.string.private_event_loading_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public PrivateEventLoadFailedCallback(TrainingFragment trainingFragment) {
        this.fragment = trainingFragment;
    }
}
