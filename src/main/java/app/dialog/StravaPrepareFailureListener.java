package app.dialog;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

/**
 * Shows the export-preparation failure toast, unless the share dialog has already finished.
 */
public final class StravaPrepareFailureListener implements TransferSession.ProgressListener {
    public final PerformanceShareDialog performanceFragment;

    @Override
    public final void onProgress(int code) {
        PerformanceShareDialog performanceFragment = this.performanceFragment;
        // The failure code is ignored; the paused check stops a toast while the dialog is not shown.
        if (!performanceFragment.paused) {
            Toast.makeText(performanceFragment.context, performanceFragment.getString(R.string.performance_share_dialog_preparing_strava_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public StravaPrepareFailureListener(PerformanceShareDialog performanceFragment) {
        this.performanceFragment = performanceFragment;
    }
}
