/*
 * Posted to the UI thread when TrackCompressRunnable's deflated track exceeds 261120 bytes: shows
 * a long "too big" toast, then hides the progress indicator.
 */
package app.track.own.upload;

import android.widget.Toast;

import com.privevex.R;

public final class TrackTooBigRunnable implements Runnable {
    public final AddTrackFragment fragment;

    public TrackTooBigRunnable(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final AddTrackFragment fragment = this.fragment;
        Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_track_too_big), Toast.LENGTH_LONG).show();
        fragment.dismissProgress();
    }
}
