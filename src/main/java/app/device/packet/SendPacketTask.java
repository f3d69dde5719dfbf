/*
 * Sends one datagram to the client's server address from the executor thread, using the port from
 * a system property or 8384. Any send exception, including one from a closed socket, is recorded
 * rather than rethrown.
 */
package app.device.packet;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.DatagramPacket;

public final class SendPacketTask implements Runnable
{
    public final UdpClient client;
    public final byte[] data;

    public SendPacketTask(UdpClient client, byte[] data)
    {
        this.client = client;
        this.data = data;
    }

    @Override
    public final void run()
    {
        DatagramPacket dgPacket = new DatagramPacket(data, data.length, client.serverAddress, Integer.getInteger("privevex.server.port", 8384));
        try { client.socket.send(dgPacket); }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
