package app.feed;

import android.view.View;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.mainmenu.TrainingFragment;
import app.mainmenu.TrainingTimeoutCallback;
import app.tier.state.TierStateManager;

import com.privevex.R;

import java.util.Objects;

/**
 * The remove button of a training row: stops the user's own training, or refuses one he was invited
 * to.
 */
public final class StartTrainingClickListener implements View.OnClickListener {
    public final TrainingAdapter adapter;
    public final PrivateEvent event;

    public StartTrainingClickListener(TrainingAdapter adapter, PrivateEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    /**
     * Requires tier data; without it the not-connected message is shown.
     */
    @Override
    public final void onClick(View view) {
        TrainingFragment fragment = (TrainingFragment)adapter.listener;
        Objects.requireNonNull(fragment);
        if (TierStateManager.getInstance().hasTierData()) {
            // An event whose id equals the checksum is passed to stopPrivateEvent instead of
            // being requested.
            if (event.eventId == TierStateManager.getInstance().getChecksum()) {
                fragment.stopPrivateEvent(event);
            } else if (!TierStateManager.getInstance().hasTierData()) {
                fragment.popBackStack();
            } else {
                // The pending id and number are stored before the request is sent.
                fragment.activeOwnerId = event.eventId;
                fragment.activeEventId = event.userType;
                // command byte, 12 identifier bytes, event id (4 bytes), event number (2 bytes)
                byte[] packet = new byte[19];
                // Only the first byte of the encoded 33 is used as the command.
                packet[0] = MapUtils.intToBytes(33)[0];
                // The identifier needs at least 12 bytes or arraycopy throws; the fields fill
                // offsets 1-12, 13-16 and 17-18.
                System.arraycopy(TierStateManager.getInstance().getPayload(), 0, packet, 1, 12);
                System.arraycopy(MapUtils.longToBytes(event.eventId), 0, packet, 13, 4);
                System.arraycopy(MapUtils.intToBytes(event.userType), 0, packet, 17, 2);
                // A running transfer is stopped before its session is replaced.
                fragment.dismissProgress();
                fragment.progressDialog = new TransferSession(fragment.context,
                        fragment.getString(R.string.training_refusing_training), packet, 3, 1000L, 1000L,
                        new TrainingTimeoutCallback(fragment), 0, true);
            }
        } else {
            fragment.popBackStack();
        }
    }
}
