/*
 * Posted to the UI thread when deflating the loaded track fails: shows a long "load failed" toast,
 * then hides the progress indicator.
 */
package app.track.own.upload;

import android.widget.Toast;

import com.privevex.R;

public final class LoadFailedRunnable implements Runnable {
    public final AddTrackFragment fragment;

    public LoadFailedRunnable(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final AddTrackFragment fragment = this.fragment;
        Toast.makeText(fragment.context, fragment.getString(R.string.tracks_own_load_failed), Toast.LENGTH_LONG).show();
        fragment.dismissProgress();
    }
}
