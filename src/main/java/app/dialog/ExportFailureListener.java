/*
 * Shows the export-failed toast for the share dialog each time the transfer session calls
 * onProgress, whatever the type, but only while the dialog is resumed, since paused is true before
 * onResume and after onPause.
 */
package app.dialog;

import android.widget.Toast;

import com.privevex.R;

import app.device.packet.TransferSession;

public final class ExportFailureListener implements TransferSession.ProgressListener {
    public final PerformanceShareDialog fragment;

    public ExportFailureListener(PerformanceShareDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgress(int type) {
        if (!fragment.paused) {
            Toast.makeText(fragment.context, fragment.getString(R.string.performance_share_exporting_strava_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
