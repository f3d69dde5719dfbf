/*
 * Checks TransferSession's retry timing against a fake server. The request goes out at once and is
 * resent after the timeout, then after each delay until the try count runs out. The give-up
 * listener hears the session's value once, one delay after the last try. The looper's clock is
 * moved with idle, while sent() waits in real time for a datagram, so each send is seen without
 * advancing the app's time.
 */
package app.device.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Message;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.udp.callback.MessageListener;
import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class TransferSessionTest implements MessageListener {

    private final FakeServer server = new FakeServer();
    private final List<Integer> gaveUp = new ArrayList<>();
    private boolean ready;

    public TransferSessionTest() throws Exception {
    }

    @Override
    public void onUpdate() {
        ready = true;
    }

    @Override
    public void onMessageReceived(Message message) {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The request that reached the server in the next 200 ms of real time, without moving the app's clock. */
    private byte[] sent() throws Exception {
        // 200 ms of real time is enough for a datagram already sent; the finally restores a 50 ms
        // timeout whether or not one came.
        server.socket.setSoTimeout(200);
        try {
            // 64 bytes holds the short requests here; only the first byte, the request type, is
            // checked.
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            server.socket.receive(packet);
            return packet.getData();
        } catch (SocketTimeoutException e) {
            return null;
        } finally {
            server.socket.setSoTimeout(50);
        }
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void resendsAfterTheTimeoutThenEveryDelayAndGivesUpOnceAfterTheLastTry() throws Exception {
        UdpClient.getInstance().register(this);
        while (!ready) idle(10);

        // As traced below: a payload starting with type 4, 3 tries, a first timeout of 1000 ms, a
        // 2000 ms delay between later tries, a give-up listener and 7, the value that listener
        // receives.
        new TransferSession(RuntimeEnvironment.getApplication(), "", new byte[]{4, 1}, 3, 1000, 2000, gaveUp::add, 7, false);
        assertEquals(4, sent()[0]);
        idle(999);
        // Nothing comes at 999 ms; one more millisecond, at 1000, brings the second try, and the
        // third comes 2000 ms after that.
        assertNull(sent());
        idle(1);
        assertNotNull(sent());
        idle(1999);
        assertNull(sent());
        idle(1);
        assertNotNull(sent());
        assertEquals(0, gaveUp.size());

        // no fourth try: the listener hears of it once, after one more delay
        idle(2000);
        // With three tries sent, one more 2000 ms delay makes the listener get 7, and 10 s more
        // bring neither a send nor a second call.
        assertNull(sent());
        assertEquals(List.of(7), gaveUp);
        idle(10000);
        assertNull(sent());
        assertEquals(1, gaveUp.size());

        // -1 tries: a poller that only cancel stops
        TransferSession poller = new TransferSession(RuntimeEnvironment.getApplication(), "", new byte[]{39, 1}, -1, 500, 500, gaveUp::add, 8, false);
        // A try count of −1 resends every 500 ms without end; five rounds each show type 39 on the
        // wire.
        assertEquals(39, sent()[0]);
        for (int i = 0; i < 5; i++) {
            idle(500);
            assertEquals(39, sent()[0]);
        }
        // cancel stops the resends without calling the give-up listener, which still holds only
        // the 7.
        poller.cancel();
        idle(5000);
        assertNull(sent());
        assertEquals(1, gaveUp.size());
    }
}
