package testsupport;

import app.cache.CacheDatabase;
import app.tier.state.SessionKeyHolder;
import app.tier.state.TierState;
import app.tracking.state.TrackingState;
import app.util.ServerClock;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Server packets and a clean process state for the codec area's tests (decode, offline maps,
 * friend finder route, map share).
 */
public final class CodecFixtures {

    private CodecFixtures() {
    }

    /** A little-endian packet of that length whose first byte is the message id. */
    public static ByteBuffer packet(int id, int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put((byte) id);
    }

    public static void reply(FakeServer server, ByteBuffer packet) throws Exception {
        byte[] bytes = packet.array();
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i];
        }
        server.reply(values);
    }

    /** The sign-in reply of a premium 1 account (tier 17, 1000 tiles a month) valid until 2033. */
    public static void signInPremium(FakeServer server) throws Exception {
        reply(server, packet(85, 26).put(new byte[]{7, 1, 0, 0, 9, 9, 9, 9, 9, 9, 9, 9}).put((byte) 17).put((byte) 1)
                .putInt(2000000000).putShort((short) 0).put((byte) 0).put(new byte[]{1, 2, 3, 4}));
    }

    /** Forgets the sign-in, counters, clock offset and cache left by an earlier test. */
    public static void resetState() {
        TierState.instance = null;
        SessionKeyHolder.instance = null;
        TrackingState.reset();
        ServerClock.timeOffset = 0;
        CacheDatabase.database = null;
    }

    /** The offline map areas stored on the device. */
    public static OfflineRegion[] storedRegions() {
        OfflineRegion[][] regions = new OfflineRegion[1][];
        OfflineManager.getInstance(RuntimeEnvironment.getApplication()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                regions[0] = offlineRegions;
            }

            @Override
            public void onError(String error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return regions[0];
    }
}
