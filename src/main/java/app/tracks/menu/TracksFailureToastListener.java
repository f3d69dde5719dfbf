package app.tracks.menu;

import android.widget.Toast;

import app.device.packet.TransferSession;
import app.map.BaseFragment;

import com.privevex.R;

/**
 * Shows a long toast when a track transfer fails, but only while the owner's paused flag is
 * false.
 */
public final class TracksFailureToastListener implements TransferSession.ProgressListener {

    public final MyTracksFragment owner;

    public TracksFailureToastListener(MyTracksFragment owner) {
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
