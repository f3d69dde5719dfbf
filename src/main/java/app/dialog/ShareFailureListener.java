/*
 * Transfer progress listener that shows a short share-failed toast on the held
 * PerformanceShareDialog.
 */
package app.dialog;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class ShareFailureListener implements TransferSession.ProgressListener {
    public final PerformanceShareDialog performanceFragment;

    @Override
    public final void onProgress(int code) {
        PerformanceShareDialog performanceFragment = this.performanceFragment;
        // The code argument is not read; the paused flag keeps the toast from showing while the
        // dialog is paused.
        if (!performanceFragment.paused) {
            Toast.makeText(performanceFragment.context, performanceFragment.getString(R.string.performance_dialog_share_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public ShareFailureListener(PerformanceShareDialog performanceFragment) {
        this.performanceFragment = performanceFragment;
    }
}
