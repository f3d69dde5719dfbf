package app.feed;

import android.view.View;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

import app.activities.handlers.FriendAcceptTimeoutListener;
import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.tier.state.TierStateManager;

/**
 * Click listener for accepting a friend
 */
public final class AcceptFriendClickListener implements View.OnClickListener {
    //region Fields (2)

    /**
     * The adapter
     */
    public final FriendInviteAdapter host;

    /**
     * The friend invite
     */
    public final InviteEntry item;

    //endregion Fields

    //region Constructors (1)

    /**
     * Creates a new instance of the listener
     *
     * @param host the host adapter
     * @param item The associated friend invite
     */
    public AcceptFriendClickListener(FriendInviteAdapter host, InviteEntry item) {
        this.host = host;
        this.item = item;
    }

    //endregion Constructors

    //region Override

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(View view) {
        long id = item.id;
        Friends_Activity activity = (Friends_Activity) host.listener;
        // Without tier data there are no identity bytes for the packet, so the screen is closed
        // instead of sending anything.
        if (!TierStateManager.getInstance().hasTierData()) {
            activity.finish();
        } else {
            // one type byte, twelve bytes from the tier state and four bytes of the friend id
            byte[] packet = new byte[17];
            // Only the first byte of the encoded value is used as the packet type.
            packet[0] = MapUtils.intToBytes(21)[0];
            // arraycopy throws IndexOutOfBoundsException if the identity bytes are shorter than
            // 12.
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, packet, 1, 12);
            // Only four bytes of the encoded long are copied. The long must encode to at least
            // four bytes.
            System.arraycopy(MapUtils.longToBytes(id), 0, packet, 13, 4);
            // The running session is stopped before the field is overwritten with the new one.
            activity.cancelPendingTask();
            activity.pendingTask = new TransferSession(activity, activity.getString(R.string.accept_friend_accepting),
                    packet, 3, 1000L, 1000L, new FriendAcceptTimeoutListener(activity), 0, true);
        }
    }

    //endregion Override
}
