package app.mainmenu;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Shows a short training timeout toast when a transfer times out. The toast appears only while
 * paused is false, and i is ignored.
 */
public final class TrainingTimeoutCallback implements TransferSession.ProgressListener {
    public final TrainingFragment fragment;

    @Override
    public final void onProgress(int i) {
        TrainingFragment fragment = this.fragment;
        if (!fragment.paused) {
            Toast.makeText(fragment.context, fragment.getString(R.string.training_timeout), Toast.LENGTH_SHORT).show();
        }
    }

    public TrainingTimeoutCallback(TrainingFragment trainingFragment) {
        this.fragment = trainingFragment;
    }
}
