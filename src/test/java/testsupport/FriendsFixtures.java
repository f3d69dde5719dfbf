package testsupport;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.service.bridge.FriendFinderClient;
import app.tier.state.TierState;
import app.tracking.state.TrackingState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Signed-in state and reply building for the friends and friend-finder tests. */
public final class FriendsFixtures {

    /** The 12-byte session token the server handed out; user id 0x04030201. */
    public static final byte[] TOKEN = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    private FriendsFixtures() {
    }

    /** A signed-in user on the free tier with a fresh friends cache. */
    public static void signIn() {
        TrackingState.reset();
        TierState.getInstance().reset(false);
        TierState.getInstance().storeKey(TOKEN.clone());
        FriendFinderClient.instance = null;
    }

    public static void signOut() {
        TierState.getInstance().reset(false);
        TrackingState.reset();
        FriendFinderClient.instance = null;
    }

    /**
     * A datagram: an Integer is one byte, a Long four bytes little-endian, a Float four bytes
     * little-endian, a String its length byte then its UTF-8 bytes.
     */
    public static int[] packet(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.write((Integer) part);
            } else if (part instanceof Long || part instanceof Float) {
                long v = part instanceof Long ? (Long) part : Float.floatToIntBits((Float) part);
                for (int i = 0; i < 4; i++) {
                    out.write((int) (v >> (8 * i)));
                }
            } else {
                byte[] text = ((String) part).getBytes(StandardCharsets.UTF_8);
                out.write(text.length);
                out.write(text, 0, text.length);
            }
        }
        byte[] bytes = out.toByteArray();
        int[] data = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = bytes[i] & 0xFF;
        }
        return data;
    }

    /** The row view at position, after laying the list out as a 1000 px wide screen would. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
