/*
 * Sends the delete request for one track after the user confirms the dialog built in
 * MyTracksFragment; the track leaves the list only when the fragment later gets a what-60 message
 * with arg1 1. Cancelling does nothing.
 */
package app.tracks.menu;

import android.os.Handler;
import android.os.Looper;

import app.feed.Track;
import app.dialog.ConfirmDialog;
import app.device.packet.TransferSession;
import app.codec.MapUtils;
import app.tier.state.TierStateManager;

import com.privevex.R;

/**
 * Listens to the response of the track deletion dialog.
 */
public class TrackDeleteListener implements ConfirmDialog.ConfirmListener {

    public final MyTracksFragment owner;
    public final Track track;

    public TrackDeleteListener(MyTracksFragment owner, Track track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public void onConfirm() {
        final TierStateManager state = TierStateManager.getInstance();
        if (!state.hasTierData()) {
            owner.popBackStack();
            return;
        }
        // The fragment's selectedTrack is set to the track being deleted before the request goes
        // out.
        owner.selectedTrack = this.track;
        // Layout: the opcode byte, the 12-byte tier payload at 1 to 12, and the first four bytes
        // of longToBytes(id) at 13 to 16.
        final byte[] pl = new byte[17];
        pl[0] = MapUtils.intToBytes(67)[0]; // Own track delete request, opcode 0x43.
        System.arraycopy(TierStateManager.getInstance().getPayload(), 0, pl, 1, 12);
        System.arraycopy(MapUtils.longToBytes(this.track.id), 0, pl, 13, 4);
        owner.dismissLoader();
        // Closes and replaces any open session on the fragment; the listener ignores every
        // progress code.
        owner.loader = TransferSession.startQueued(owner.context, owner.getString(R.string.tracks_own_deleting, this.track.name), pl, 2, 1000, 1000, new TransferSession.ProgressListener() {
            @Override
            public void onProgress(int code) {
            }
        }, 0, true, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onCancel() {
    }
}
