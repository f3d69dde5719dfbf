package app.tracks.menu;

import android.widget.Toast;

import app.device.packet.TransferSession;
import app.map.BaseFragment;

import com.privevex.R;

/**
 * Gives the same toast as TrackSearchFailureListener, read through BaseFragment. It is shown only
 * while paused is false.
 */
public final class SearchToastListener implements TransferSession.ProgressListener {

    public final TracksSearchFragment owner;

    public SearchToastListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int err) {
        BaseFragment f = owner;
        if (!f.paused) {
            Toast.makeText(f.context, R.string.tracks_searching_failed, Toast.LENGTH_LONG).show();
        }
    }
}
