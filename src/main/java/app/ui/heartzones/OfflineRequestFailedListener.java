/*
 * Shows a long toast saying the offline used-tiles request failed each time the session reports.
 * It ignores requestType and uses the owner fragment only for its context.
 */
package app.ui.heartzones;

import android.widget.Toast;

import app.device.packet.TransferSession;

import com.privevex.R;

public final class OfflineRequestFailedListener implements TransferSession.ProgressListener {
    public final OfflineMapsFragment owner;

    public OfflineRequestFailedListener(OfflineMapsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgress(int requestType) {
        OfflineMapsFragment prefix = this.owner;

        Toast.makeText(prefix.context, R.string.fragment_main_menu_offline_request_used_tiles_failed, Toast.LENGTH_LONG).show();
    }
}
