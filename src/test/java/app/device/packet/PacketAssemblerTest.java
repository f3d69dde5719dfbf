/*
 * Checks how UdpClient reassembles a reply split over several 'E' fragments. Each in-order full
 * fragment is acked, an out-of-order one is dropped, and a short fragment ends the reply, which
 * reaches the listener as one Message. The test is itself the registered listener. Its onUpdate
 * sends command 0 so the fake server learns the client's address before it replies.
 */
package app.device.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.udp.callback.MessageListener;
import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class PacketAssemblerTest implements MessageListener {

    private final FakeServer server = new FakeServer();
    private final List<Message> received = new ArrayList<>();

    public PacketAssemblerTest() throws Exception {
    }

    @Override
    public void onUpdate() {
        UdpClient.getInstance().sendCommand(0);
    }

    @Override
    public void onMessageReceived(Message message) {
        // Message.obtain(message) keeps a copy, so the asserts don't rely on the delivered
        // instance staying unchanged after the callback.
        received.add(Message.obtain(message));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** 'E', the fragment's sequence number, then count bytes of the reply starting at from. */
    private static int[] fragment(int seq, int[] reply, int from, int count) {
        // Byte 2 of the header is left 0; the reply's bytes start at index 3.
        int[] packet = new int[3 + count];
        packet[0] = 'E';
        packet[1] = seq;
        System.arraycopy(reply, from, packet, 3, count);
        return packet;
    }

    @Test
    public void fragmentsAreAckedInOrderAndDeliveredAsOneReply() throws Exception {
        UdpClient.getInstance().register(this);
        server.expect(0);
        // an athlete list (27) too long for one datagram
        int[] reply = new int[2000];
        reply[0] = 27;
        // i % 251 keeps each value below 256, so the byte casts in the expectation below match
        // what the client received.
        for (int i = 1; i < reply.length; i++) reply[i] = i % 251;

        // a full fragment is acked with the number of the next one wanted
        server.reply(fragment(0, reply, 0, 1449));
        // The ack is type 74, then 1, the sequence number of the fragment wanted next, then 0.
        assertArrayEquals(new byte[]{74, 1, 0}, server.expect(74));
        assertEquals(0, received.size());

        // one out of sequence is dropped, unacked
        server.reply(fragment(2, reply, 1449, 551));
        assertEquals(0, received.size());

        // the short last one completes the reply
        server.reply(fragment(1, reply, 1449, 551));
        assertEquals(1, received.size());
        Message message = received.get(0);
        assertEquals(27, message.what);
        // arg1 is the payload length without the leading type byte, 2000 − 1 = 1999, and rawData
        // holds reply bytes 1 to 1999.
        assertEquals(1999, message.arg1);
        byte[] data = message.getData().getByteArray("rawData");
        byte[] expected = new byte[1999];
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) reply[i + 1];
        assertArrayEquals(expected, data);
        // Running the looper's pending work delivers no second copy of the reply.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }
}
