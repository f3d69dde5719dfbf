/*
 * Runnable that delivers one received Message to a PendingSend's onMessageReceived callback, so
 * delivery can be posted onto that entry's handler thread.
 */
package app.device.packet;

import android.os.Message;

public final class DispatchMessage implements Runnable
{
    public final UdpClient.PendingSend pending;
    public final Message message;

    public DispatchMessage(UdpClient.PendingSend pending, Message message)
    {
        this.pending = pending;
        this.message = message;
    }

    @Override
    public final void run()
    {
        pending.callback.onMessageReceived(message);
    }
}
