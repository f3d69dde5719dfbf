/*
 * Feeds replies built with CodecFixtures.packet to UdpClient through a fake server. It checks what
 * the dispatcher stores in the shared singletons (TierStateManager, TierState, TrackingState,
 * SessionKeyHolder, ServerClock) and which Messages it hands the listener. Each test starts from
 * CodecFixtures.resetState, waits for the client to be ready and sends command 11 so the server
 * has an address to reply to. The cases cover sign-in and token refresh, the version reply and
 * clock offset, and friend list versioning and sorting. They also cover a zlib-compressed
 * performance history and replies whose length doesn't fit their type.
 */
package app.device.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.CodecFixtures.packet;

import android.os.Message;

import app.feed.FriendEntry;
import app.tier.state.SessionKeyHolder;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;
import app.udp.callback.MessageListener;
import app.util.ServerClock;
import model.parcel.SegmentData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.CodecFixtures;
import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class PacketDispatcherTest {

    private final FakeServer server = new FakeServer();
    private final List<Message> received = new ArrayList<>();
    private boolean connected;

    public PacketDispatcherTest() throws Exception {
    }

    @Before
    public void connect() throws Exception {
        // Static state carries over between tests, so it is reset before the listener is
        // registered.
        CodecFixtures.resetState();
        UdpClient.getInstance().register(new MessageListener() {
            @Override
            public void onUpdate() {
                connected = true;
            }

            @Override
            public void onMessageReceived(Message msg) {
                received.add(msg);
            }
        });
        // Polls up to 100 times, 10 ms of real time each, running the main looper so the client's
        // onUpdate can reach the listener.
        for (int i = 0; i < 100 && !connected; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // the server answers the address its first request came from
        assertTrue(UdpClient.getInstance().sendCommand(11));
        server.expect(11);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void reply(ByteBuffer packet) throws Exception {
        CodecFixtures.reply(server, packet);
    }

    private Message last() {
        return received.get(received.size() - 1);
    }

    @Test
    public void signInReplyStoresTokenTierAndFriendCounters() throws Exception {
        // Twelve token bytes; the declared length 26 covers the type byte plus 12 + 1 + 1 + 4 + 2
        // + 1 + 4 payload bytes.
        byte[] token = {7, 1, 0, 0, 9, 9, 9, 9, 9, 9, 9, 9};
        // token, tier 17, level 3, expiry, 40 slots, 5 pending requests + tracking bit, session key
        reply(packet(85, 26).put(token).put((byte) 17).put((byte) 3).putInt(2000000000).putShort((short) 40)
                .put((byte) 0x85).put(new byte[]{1, 2, 3, 4}));
        assertEquals(85, last().what);
        assertArrayEquals(token, TierStateManager.getInstance().getPayload());
        assertEquals(263, TierStateManager.getInstance().getChecksum());
        TierState tier = TierState.getInstance();
        assertEquals(17, tier.tier);
        assertEquals(3, tier.tierLevel);
        assertEquals(2000000000L, tier.expiry);
        assertEquals(40, tier.slots);
        // 0x85 gives a count of 5 in its low bits, and its 0x80 bit sets TrackingState.active.
        assertEquals(5, TrackingState.incomingRequestCount);
        assertTrue(TrackingState.active);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, SessionKeyHolder.getInstance().getKey());

        // a refreshed token replaces the payload quietly
        byte[] refreshed = {8, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1};
        // Type 9 with 1 + 12 bytes replaces the token but sends no message, so received still
        // holds only the sign-in.
        reply(packet(9, 13).put(refreshed));
        assertArrayEquals(refreshed, TierStateManager.getInstance().getPayload());
        assertEquals(1, received.size());

        // a sign-in reply too short to hold the tier fields changes nothing
        reply(packet(85, 21).put(token).put((byte) 23));
        assertEquals(1, received.size());
        assertEquals(17, TierState.getInstance().tier);
    }

    @Test
    public void versionReplySetsServerClockAndMaintenance() throws Exception {
        // Server time is an hour ahead of the device, so timeOffset comes out as 3600 s, give or
        // take one for a second boundary.
        long serverNow = System.currentTimeMillis() / 1000 + 3600;
        // Length 12 = type byte + 123 + 121 + 2 + a 4-byte time + the 4-byte maintenance value
        // 86400; arg1 and arg2 take the first two bytes.
        reply(packet(0, 12).put((byte) 123).put((byte) 121).put((byte) 2).putInt((int) serverNow).putInt(86400));
        assertEquals(123, last().arg1);
        assertEquals(121, last().arg2);
        assertEquals(86400L, last().getData().getLong("maintenance"));
        assertEquals(3600, ServerClock.timeOffset, 1);

        // neither 8 nor 12 bytes: not a version reply
        reply(packet(0, 9).put((byte) 130));
        assertEquals(1, received.size());
    }

    @Test
    public void friendListIsSortedAndItsVersionDecidesARefetch() throws Exception {
        // version 5 differs from the one held: the screen must ask for the list
        reply(packet(21, 4).put((byte) 5).put((byte) 1).put((byte) 2));
        assertEquals(1, last().arg1);

        // three records announced, the third cut short
        reply(packet(22, 33).put((byte) 1).put((byte) 2).put((byte) 3)
                .putInt(11).put((byte) 3).put("zed".getBytes()).put((byte) 3).put("Zoe".getBytes())
                .putInt(12).put((byte) 3).put("ann".getBytes()).put((byte) 3).put("Ann".getBytes())
                .putInt(13).put((byte) 9));
        List<FriendEntry> friends = TrackingState.friends;
        // Sorting is by name: Ann (id 12) comes before Zoe (id 11) though it arrived second.
        assertEquals(2, friends.size());
        assertEquals(12, friends.get(0).userId);
        assertEquals("Ann", friends.get(0).name);
        assertEquals("Zoe", friends.get(1).name);
        assertEquals(1, TrackingState.sentInviteCount);
        assertEquals(2, TrackingState.incomingRequestCount);

        // the same version again only refreshes the counters
        reply(packet(21, 4).put((byte) 5).put((byte) 4).put((byte) 6));
        // Version 5 matches the one just stored, so arg1 is 0 while the counters still take 4 and
        // 6.
        assertEquals(0, last().arg1);
        assertEquals(4, TrackingState.sentInviteCount);
        assertEquals(6, TrackingState.incomingRequestCount);
    }

    @Test
    public void largeFriendListWithUnnamedFriendsIsDelivered() throws Exception {
        // 36 friends, every fourth without a name
        ByteBuffer list = packet(22, 4 + 36 * 8 - 9).put((byte) 0).put((byte) 0).put((byte) 36);
        for (int i = 0; i < 36; i++) {
            list.putInt(100 + i).put((byte) 1).put((byte) 'x');
            if (i % 4 == 0) {
                list.put((byte) 0);
            } else {
                list.put((byte) 1).put((byte) ('A' + i * 7 % 26));
            }
        }
        reply(list);
        assertEquals(22, last().what);
        List<FriendEntry> friends = TrackingState.friends;
        assertEquals(36, friends.size());
        // named friends first, in order, the unnamed ones last
        for (int i = 1; i < 27; i++) {
            assertTrue(friends.get(i - 1).name.charAt(0) <= friends.get(i).name.charAt(0));
        }
        assertTrue(friends.get(27).name.isEmpty());
        assertTrue(friends.get(35).name.isEmpty());
    }

    @Test
    public void performanceHistoryIsInflatedIntoSamples() throws Exception {
        // 25 bytes of fields in little-endian order, padded with zeros to 28; the reply carries 28
        // ahead of the compressed bytes.
        ByteBuffer plain = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        // climb 120, descent 80, one sample: 60 s, position, 1500 m, full speed, 900 m, 150 bpm
        plain.putShort((short) 120).putShort((short) 80)
                .putInt(60).putFloat(45.5f).putFloat(7.25f).putInt(1500).putShort((short) -1).putShort((short) 900)
                .put((byte) 150);
        // Deflater with default settings writes a zlib stream, which the dispatcher accepts; 100
        // bytes is ample room for 28 input bytes.
        Deflater deflater = new Deflater();
        deflater.setInput(plain.array());
        deflater.finish();
        byte[] compressed = new byte[100];
        int length = deflater.deflate(compressed);
        reply(packet(13, 4 + length).put((byte) 28).put((byte) 0).put((byte) 0).put(compressed, 0, length));

        // arg1 is the number of samples decoded, here one; ceg and cel carry the two leading
        // shorts, 120 and 80.
        assertEquals(1, last().arg1);
        assertEquals(120, last().getData().getInt("ceg"));
        assertEquals(80, last().getData().getInt("cel"));
        ArrayList<SegmentData> samples = last().getData().getParcelableArrayList("performanceEntries");
        assertEquals(1, samples.size());
        SegmentData sample = samples.get(0);
        // Each assert pins the SegmentData field a value lands in. The int 60 goes to type, the
        // two floats to speed and distance, and 1500 to heartRate. The short −1 is read as
        // altitude 250, 900 goes to cadence and 150 to power.
        assertEquals(60, sample.type);
        assertEquals(45.5f, sample.speed, 0);
        assertEquals(7.25f, sample.distance, 0);
        assertEquals(1500, sample.heartRate);
        assertEquals(250f, sample.altitude, 1e-3);
        assertEquals(900, sample.cadence);
        assertEquals(150, sample.power);

        // a stream that is not zlib is reported as no data
        reply(packet(13, 8).put((byte) 28).put((byte) 0).put((byte) 0).put(new byte[]{1, 2, 3, 4}));
        // Four bytes that are not a zlib stream give arg1 = 0 and no entries list.
        assertEquals(0, last().arg1);
        assertNull(last().getData().getParcelableArrayList("performanceEntries"));
    }

    @Test
    public void repliesOfTheWrongLengthAreDropped() throws Exception {
        // Each of these has a length its type doesn't take, or for 82 a zero weight, so no message
        // is sent and balance stays 0.
        reply(packet(77, 4).putShort((short) 300));
        reply(packet(10, 17));
        reply(packet(41, 6).putInt(1));
        reply(packet(56, 14));
        // weight byte 0 means unset: stored as 0 but not announced
        reply(packet(82, 2));
        assertTrue(received.isEmpty());
        assertEquals(0.0, TierState.getInstance().balance, 0);

        // Length 3, the type byte plus the short, is accepted, and arg1 carries 300.
        reply(packet(77, 3).putShort((short) 300));
        assertEquals(77, last().what);
        assertEquals(300, last().arg1);
        // weights come as an offset from 39 kg
        reply(packet(82, 2).put((byte) 31));
        // 31 + 39 = 70 kg, stored both in the Message's weight and in TierState.balance.
        assertEquals(70.0, last().getData().getDouble("weight"), 0);
        assertEquals(70.0, TierState.getInstance().balance, 0);
        assertEquals(2, received.size());
    }
}
