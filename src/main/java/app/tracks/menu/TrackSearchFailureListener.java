package app.tracks.menu;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Failure listener for text searches. It shows a toast only while the fragment's paused flag is
 * false.
 */
public final class TrackSearchFailureListener implements TransferSession.ProgressListener {

    public final TracksSearchFragment owner;

    public TrackSearchFailureListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int err) {
        TracksSearchFragment f = owner;
        if (!f.paused) {
            Toast.makeText(f.context, R.string.tracks_searching_failed, Toast.LENGTH_LONG).show();
        }
    }
}
