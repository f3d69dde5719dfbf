/*
 * Sends a retrieve request for a history entry's Split. On click it builds a 19-byte request from
 * the tier session payload and the track's ownerId and index. It then starts a TransferSession on
 * the HistoryFragment, with ManageEventsRetrieveTimeoutCallback on the timeout path.
 */
package app.feed;

import android.view.View;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.performance.history.HistoryFragment;
import app.performance.history.ManageEventsRetrieveTimeoutCallback;
import app.tier.state.TierStateManager;

import com.privevex.R;

import java.util.Objects;

public final class EventRetrieveClickListener implements View.OnClickListener {
    public final HistoryAdapter adapter;
    public final HistoryItem item;
    public EventRetrieveClickListener(HistoryAdapter adapter, HistoryItem historyItem) {
        this.adapter = adapter;
        this.item = historyItem;
    }
    @Override
    public final void onClick(View view) {
        HistoryAdapter historyAdapter =this.adapter;
        Split track = this.item.track;
        final HistoryFragment historyFragment;
        HistoryAdapter.HistoryListener historyListener = historyAdapter.listener;
        historyFragment = (HistoryFragment) historyListener;
        Objects.requireNonNull(historyFragment);
        // With no tier data there is no payload, so the fragment pops its back stack and nothing
        // is sent.
        if(!TierStateManager.getInstance().hasTierData()) {
            historyFragment.popBackStack();
            return;
        }
        // The selected track is stored on the fragment before the request starts.
        historyFragment.selectedEntry = track;
        // command byte, 12-byte session payload, 4-byte event id, 2-byte index
        final byte[] buffer =  new byte[1+12+4+2];
        byte[] typeBytes = MapUtils.intToBytes(14);
        buffer[0] = typeBytes[0];
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, buffer, 1, 12);
        System.arraycopy(MapUtils.longToBytes(track.ownerId), 0, buffer, 13, 4);
        // Layout by offset: byte 0 holds the command, bytes 1 to 12 the payload, 13 to 16 the
        // ownerId and 17 to 18 the index, 19 bytes in total.
        System.arraycopy(MapUtils.intToBytes(track.index), 0, buffer, 17, 2);
        historyFragment.cancelProgress();
        historyFragment.progressDialog = new TransferSession(historyFragment.context, historyFragment.getString(R.string.manage_events_retrieve), buffer, 3, 1000L, 1000L, new ManageEventsRetrieveTimeoutCallback(historyFragment), 0, true);
    }
}
