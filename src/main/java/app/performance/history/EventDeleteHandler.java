/*
 * Deletes one history event once the user confirms. It records the event as the fragment's
 * selected entry, builds a byte request from the tier payload and the event's index, and starts a
 * TransferSession for it, replacing any progress session the fragment already holds. Cancelling
 * only shows a toast.
 */
package app.performance.history;

import android.widget.Toast;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.dialog.ConfirmDialog;
import app.feed.Split;
import app.tier.state.TierStateManager;

import com.privevex.R;

public class EventDeleteHandler implements ConfirmDialog.ConfirmListener {

    public final HistoryFragment fragment;
    public final Split event;

    public EventDeleteHandler(HistoryFragment fragment, Split event) {
        this.fragment = fragment;
        this.event = event;
    }

    @Override
    public void onConfirm() {
        fragment.selectedEntry = event;
        // An ownerId of 0 skips the request entirely, so confirming then does nothing beyond
        // setting the selection.
        if (fragment.selectedEntry.ownerId != 0L) {
            if (!TierStateManager.getInstance().hasTierData()) {
                fragment.popBackStack();
                return;
            }
            // own events are deleted directly, others also carry the owner id
            if (event.ownerId == TierStateManager.getInstance().getChecksum()) {
                // Layout of the 15 bytes: [0] command 31, [1..12] the 12-byte tier payload,
                // [13..14] the first two bytes of intToBytes(event.index).
                byte[] message = new byte[15];
                message[0] = MapUtils.intToBytes(31)[0];
                System.arraycopy(TierStateManager.getInstance().getPayload(), 0, message, 1, 12);
                System.arraycopy(MapUtils.intToBytes(event.index), 0, message, 13, 2);
                // The old progress session is cancelled before the new one is assigned, so the
                // fragment keeps only one.
                fragment.cancelProgress();
                fragment.progressDialog = new TransferSession(fragment.context, fragment.getString(R.string.manage_events_deleting),
                        message, 3, 1000L, 1000L, new ManageEventsDeletingTimeoutCallback(this), 0, true);
                return;
            }
            // Layout of the 19 bytes: [0] command 33, [1..12] tier payload, [13..16] the first
            // four bytes of longToBytes(ownerId), [17..18] the index bytes. The timeout goes to a
            // different handler than in the own-event case.
            byte[] message = new byte[19];
            message[0] = MapUtils.intToBytes(33)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, message, 1, 12);
            System.arraycopy(MapUtils.longToBytes(event.ownerId), 0, message, 13, 4);
            System.arraycopy(MapUtils.intToBytes(event.index), 0, message, 17, 2);
            fragment.cancelProgress();
            fragment.progressDialog = new TransferSession(fragment.context, fragment.getString(R.string.manage_events_deleting),
                    message, 3, 1000L, 1000L, new ManageEventsDeletingTimeoutHandler(this), 0, true);
        }
    }

    @Override
    public void onCancel() {
        Toast.makeText(fragment.context, fragment.getString(R.string.manage_events_delete_abort), Toast.LENGTH_SHORT).show();
    }
}
