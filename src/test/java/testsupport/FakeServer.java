package testsupport;

import static org.junit.Assert.assertNotNull;

import app.device.packet.UdpClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the app's UDP server on 127.0.0.1 for a test: the app's client is pointed at it through the
 * privevex.server.port property. Requests are read as they come; replies go back to their sender.
 */
public final class FakeServer implements AutoCloseable {

    public final DatagramSocket socket;
    private SocketAddress client;

    public FakeServer() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(50);
        System.setProperty("privevex.server.port", Integer.toString(socket.getLocalPort()));
    }

    /** The next request whose first byte is id, idling the main looper while waiting; others are skipped. */
    public byte[] expect(int id) throws Exception {
        for (int i = 0; i < 200; i++) {
            byte[] buffer = new byte[2904];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                client = packet.getSocketAddress();
                if ((buffer[0] & 0xFF) == id) {
                    return Arrays.copyOf(buffer, packet.getLength());
                }
            } catch (SocketTimeoutException e) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }
        assertNotNull("no request " + id, null);
        return null;
    }

    /** Sends a reply to the last client heard, then lets the main looper deliver it. */
    public void reply(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        ShadowLooper.idleMainLooper();
        socket.send(new DatagramPacket(data, data.length, client));
        // until the client's receive thread has posted the message, or a second has passed
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void close() {
        socket.close();
        UdpClient client = UdpClient.instance;
        if (client != null) {
            client.running = false;
            if (client.socket != null) {
                client.socket.close();
            }
            UdpClient.instance = null;
        }
    }
}
