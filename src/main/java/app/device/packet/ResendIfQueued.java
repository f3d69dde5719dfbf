/*
 * Posted to each registered session's handler when an 'E' packet arrives; for a session started as
 * queued, it cancels waiting retries and rearms the timer at attempt one with its initial timeout.
 */
package app.device.packet;

public final class ResendIfQueued implements Runnable
{
    public final UdpClient.SessionEntry entry;

    public ResendIfQueued(UdpClient.SessionEntry entry)
    {
        this.entry = entry;
    }

    @Override
    public final void run()
    {
        TransferSession session = (TransferSession) entry.callback;

        if (session.queuedResend)
        {
            long startTime = session.startTime;
            session.cancelTimer();
            session.attempt = 1;
            session.startTimer(startTime);
        }
    }
}
