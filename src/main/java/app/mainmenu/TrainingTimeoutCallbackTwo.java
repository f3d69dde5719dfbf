package app.mainmenu;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Behaves like TrainingTimeoutCallback. It shows a short timeout toast only while paused is
 * false, and i is ignored.
 */
public final class TrainingTimeoutCallbackTwo implements TransferSession.ProgressListener {
    public final TrainingFragment fragment;

    @Override
    public final void onProgress(int i) {
        TrainingFragment fragment = this.fragment;
        if (!fragment.paused) {
            Toast.makeText(fragment.context, fragment.getString(R.string.training_timeout), Toast.LENGTH_SHORT).show();
        }
    }

    public TrainingTimeoutCallbackTwo(TrainingFragment trainingFragment) {
        this.fragment = trainingFragment;
    }
}
