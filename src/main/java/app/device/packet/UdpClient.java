/*
 * Single shared UDP client. The first registered listener opens the socket, resolves the server
 * host from a system property and starts a receive thread; later listeners are only sent onUpdate.
 * The receive loop routes each datagram by its first byte: 'E' fragments are assembled by
 * PacketAssembler and restart queued sessions. 'F' restarts pending sessions and, when 3 bytes
 * long, requests a chunk of the payload held by RetransmitTimer. Anything else goes straight to
 * PacketDispatcher with all listeners. Outgoing data goes through sendPacket onto a single-thread
 * executor, and when the last listener unregisters the client stops and releases socket, executor,
 * timer and sessions.
 */
package app.device.packet;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.codec.MapUtils;
import app.udp.callback.MarkerInterface;
import app.udp.callback.MessageListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UdpClient {

    /**
     * Transport-layer command IDs (not associated with a specific message type).
     */
    public final static int CMD_JOIN = 74;
    public final static int CMD_DISCONNECT = 75;

    // Maximum datagram size in bytes
    public static final int NETWORK_PACKET_SIZE = 1452;

    // Initial buffer size for assembling multi-packet server responses
    public static final int SERVER_RESP_BUFF_SIZE = 2904;

    /**
     * Created lazily under the class lock and never cleared, so registering after a full shutdown
     * reuses this object and reopens the socket.
     */
    public static UdpClient instance;

    public static synchronized UdpClient getInstance() {
        if (instance == null)
            instance = new UdpClient();
        return instance;
    }


    /**
     * Set true by the receive thread once it starts; while it is false, sendPacket refuses work
     * and the receive loop exits.
     */
    public volatile boolean running = false;
    /**
     * True from socket creation until the receive thread takes over; waiting registrations poll
     * it.
     */
    public volatile boolean connecting = false;
    public ExecutorService executor = null;
    public DatagramSocket socket;
    public InetAddress serverAddress;
    /**
     * One entry per registration; PacketDispatcher receives the whole list.
     */
    public volatile ArrayList<PendingSend> queue = new ArrayList<>();

    // Sessions whose retry timers restart when 'E' or 'F' packets arrive
    public volatile ArrayList<SessionEntry> sessions = new ArrayList<>();

    public PacketAssembler assembler = null;
    public RetransmitTimer timer = null;

    public class PendingSend {
        public MessageListener callback;
        public Handler handler;

        public PendingSend(MessageListener callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }

    /**
     * The callback must be a TransferSession, since ResendIfPending and ResendIfQueued cast it;
     * handler is where they are posted.
     */
    public class SessionEntry {
        public MarkerInterface callback;
        public Handler handler;

        public SessionEntry(MarkerInterface callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }
    }

    /**
     * Removes only the first entry for this listener, so a listener registered twice needs two
     * calls. The teardown below runs only when no entries remain.
     */
    public synchronized void unregister(MessageListener callback) {
        // Remove this specific callback
        Iterator<PendingSend> iterator = queue.iterator();
        while (iterator.hasNext()) {
            PendingSend ps = iterator.next();
            if (ps.callback == callback) {
                iterator.remove();
                break;
            }
        }

        // If no more callbacks, shut down
        if (queue.size() == 0) {
            // Set running to false to prevent new work
            running = false;

            // Shutdown executor gracefully
            if (executor != null) {
                try {
                    // awaitTermination waits at most 100 ms and its result is not checked, so
                    // queued sends may still be running when executor is dropped; sendPacket will
                    // create a new one.
                    executor.shutdown();
                    // Wait for tasks to complete
                    executor.awaitTermination(100, TimeUnit.MILLISECONDS);
                    executor = null;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Close socket
            if (socket != null) {
                // running is already false, so the receive blocked on this socket throws and the
                // loop ends instead of continuing.
                socket.close();
                socket = null;
            }

            // Clean up timer
            if (timer != null) {
                if (timer.handler != null) {
                    timer.handler.removeCallbacksAndMessages(null);
                    timer.handler = null;
                }
                timer = null;
            }

            // Clear any remaining sessions
            {
                Iterator<SessionEntry> sessionIterator = sessions.iterator();
                while (sessionIterator.hasNext()) {
                    sessionIterator.next();
                    sessionIterator.remove();
                }
            }
        }
    }

    public synchronized void register(MessageListener cb) {
        Handler handle = new Handler(Looper.getMainLooper());
        registerAndConnect(cb, handle);
    }

    public synchronized void registerAndConnect(final MessageListener listener, final Handler handler) {
        queue.add(new PendingSend(listener, handler));

        // If we're already running, just notify the new listener
        if (running) {
            // Another registration is still connecting, so a helper thread polls every 10 ms until
            // it finishes and then posts onUpdate.
            if (this.connecting) {
                new Thread() {
                    @Override
                    public void run() {
                        // Wait for the connection to be established properly
                        while (connecting) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        handler.post(listener::onUpdate);
                    }
                }.start();
            } else {
                handler.post(listener::onUpdate);
            }
            return;
        }

        // Create the socket connection
        this.connecting = true;
        try {
            this.socket = new DatagramSocket();
            // With a 10 s receive timeout, each silent period makes receive throw, and the loop
            // simply continues while running is true.
            this.socket.setSoTimeout(10000);
        } catch (SocketException se) {
            FirebaseCrashlytics.getInstance().recordException(se);
            // The listener stays in queue and running stays false, so the next registration tries
            // to connect again.
            this.connecting = false;
            return;
        }

        try {
            serverAddress = InetAddress.getByName(System.getProperty("privevex.server.host", "203.0.113.1"));
        } catch (UnknownHostException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            this.socket.close();
            this.socket = null;
            this.connecting = false;
            return;
        }

        // Notifies only the listener that started this connection; listeners added later are
        // notified by the running branch above.
        final Handler readyHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                listener.onUpdate();
            }
        };

        // Start the receiving thread
        new Thread() {
            @Override
            public void run() {
                // One buffer is reused for every datagram, so data below holds only the latest
                // packet until the next receive.
                final byte[] buffer = new byte[NETWORK_PACKET_SIZE];
                DatagramPacket dgPacket = new DatagramPacket(buffer, buffer.length);

                // timer is set before running becomes true, so sendPacket never sees a running
                // client without a timer for oversized payloads.
                timer = new RetransmitTimer();
                running = true;
                connecting = false;

                // Signal that connection is ready
                readyHandler.sendEmptyMessage(0);

                // Main receiving loop
                while (running) {
                    try {
                        socket.receive(dgPacket);

                        {
                            DatagramPacket dp = dgPacket;
                            int length = dp.getLength();
                            // Empty datagrams and those from any other address are ignored; the
                            // source port is not checked.
                            if (length > 0 && dp.getAddress().equals(serverAddress)) {
                                byte[] data = dp.getData();

                                // Fragment of a multi-packet response (starts with 69 'E')
                                if (data[0] == 'E') {
                                    // Restart the retry timers of waiting sessions
                                    synchronized (UdpClient.this) {
                                        for (SessionEntry sessionEntry : sessions) {
                                            sessionEntry.handler.post(new ResendIfQueued(sessionEntry));
                                        }
                                    }

                                    // Handle response packet
                                    if (assembler == null) {
                                        assembler = new PacketAssembler();
                                    }

                                    // A fragment that fills the whole 1452-byte buffer is
                                    // acknowledged and means more follow; a shorter one completes
                                    // the response. Out-of-order fragments are dropped and the
                                    // buffer is kept.
                                    if (assembler.accept(data, length)) {
                                        byte[] result = assembler.buffer.toByteArray();
                                        PacketDispatcher.dispatch(queue, result, result.length);
                                        assembler = null;
                                    }
                                } else if (buffer[0] == 'F') {
                                    // Restart the retry timers of waiting sessions
                                    synchronized (UdpClient.this) {
                                        for (SessionEntry sessionEntry : sessions)
                                            sessionEntry.handler.post(new ResendIfPending(sessionEntry));
                                    }

                                    // Server asks for a chunk of an oversized payload
                                    if (length == 3) {
                                        byte[] result = null;
                                        // A 3-byte 'F' carries a two-byte chunk index. An index
                                        // past the last chunk yields the header-only end packet,
                                        // which sets lastSentTime to 0 so the timer drops the
                                        // payload.
                                        int chunkIndex = MapUtils.readUnsignedShort(data, 1);
                                        ChunkedPayload chunks = timer.chunks;
                                        if (chunks != null)
                                            result = chunks.chunk(chunkIndex);
                                        if (result != null)
                                            sendPacket(result);
                                    }
                                } else {
                                    PacketDispatcher.dispatch(queue, data, length);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Stop once the client has been shut down
                        if (!running) break;
                    }
                }
            }
        }.start();
    }

    /**
     * Sends a one-byte datagram holding the first byte of MapUtils.intToBytes(messageId) and
     * returns sendPacket's result.
     */
    public boolean sendCommand(int messageId) {
        byte[] idx = MapUtils.intToBytes(messageId);
        byte[] payload = new byte[1];
        payload[0] = idx[0];
        return sendPacket(payload);
    }

    /**
     * Returns false only when the client is not running; true means the datagram was queued, not
     * that it was sent.
     */
    public synchronized boolean sendPacket(byte[] payload) {
        if (!running)
            return false;

        // Check if payload is too large
        if (payload.length > UdpClient.NETWORK_PACKET_SIZE) {
            // Handle packet segmentation
            timer.chunks = new ChunkedPayload(payload);
            // A 3000-byte payload gives chunkCount (int)(3000 / 1449.0) + 1 = 3 chunks of 1449,
            // 1449 and 102 bytes. Any payload already being chunked is replaced and polling starts
            // if idle. Chunk 0 goes out now; the rest go out when the server asks for them with
            // 'F' packets.
            timer.schedule(false);
            ChunkedPayload chunks = timer.chunks;
            if (chunks != null)
                payload = chunks.chunk(0);
            else
                payload = null;
        }

        // Send on the executor thread
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        try {
            // A single-thread executor sends datagrams in the order sendPacket queued them, off
            // the calling thread.
            executor.execute(new SendPacketTask(this, payload));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return true;
    }
}
