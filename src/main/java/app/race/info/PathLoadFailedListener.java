/*
 * Timeout listener for a RaceInfoFragment path load that shows the path_loading_failed toast for
 * any reported kind, without checking whether the fragment is paused.
 */
package app.race.info;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class PathLoadFailedListener implements TransferSession.ProgressListener {
    public final RaceInfoFragment fragment;

    public PathLoadFailedListener(RaceInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgress(int kind) {
        Toast.makeText(this.fragment.context, this.fragment.getString(R.string.path_loading_failed), Toast.LENGTH_SHORT).show();
    }
}
