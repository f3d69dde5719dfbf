/*
 * After the tiles of a region are counted, reports the count to the server as a tile consume
 * request; on a download error it shows a failure toast instead. Both paths dismiss the owner's
 * progress dialog first.
 */
package app.tracks.menu;

import android.widget.Toast;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.map2.MapViewHelper;
import app.tier.state.TierStateManager;

import com.privevex.R;

/**
 * Listens to region download/tile consume results.
 */
public class TileConsumeListener implements MapViewHelper.MapGestureListener {

    public final TracksSearchFragment owner;

    public TileConsumeListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTilesCounted(long tiles) {
        owner.dismissProgress();
        // Narrowed to int; only two bytes of it are sent.
        final int tileCount = (int) tiles;
        // Without tier data nothing is sent.
        if (TierStateManager.getInstance().hasTierData()) {
            // Layout: the opcode byte, the 12-byte tier payload at 1 to 12, four bytes of the
            // int-cast current time at 13 to 16, and the first two bytes of intToBytes(tileCount)
            // at 17 and 18.
            final byte[] pl = new byte[19];
            pl[0] = MapUtils.intToBytes(84)[0]; // Tile consume request, opcode 0x54.
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, pl, 1, 12);
            System.arraycopy(MapUtils.intToBytes((int) System.currentTimeMillis()), 0, pl, 13, 4);
            System.arraycopy(MapUtils.intToBytes(tileCount), 0, pl, 17, 2);
            // The owner's previous request is cancelled before the new session replaces it; this
            // session has no progress listener.
            owner.cancelPendingRequest();
            owner.pendingRequest = new TransferSession(owner.context, owner.getString(R.string.fragment_main_menu_search_tracks_consuming_tiles), pl, 10, 500L, 500L, null, 0, true);
        }
    }

    @Override
    public void onError(String errorKey) {
        owner.dismissProgress();
        Toast.makeText(owner.context, owner.getString(R.string.fragment_main_menu_search_tracks_download_failed), Toast.LENGTH_LONG).show();
    }
}
