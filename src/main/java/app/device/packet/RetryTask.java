/*
 * Runs when a session's timeout or retry delay expires. Under the session lock, it either resends
 * and rearms with the retry delay or, once attempts are used up, notifies the listener and closes
 * the session.
 */
package app.device.packet;

public final class RetryTask implements Runnable
{
    public final TransferSession session;

    public RetryTask(TransferSession session)
    {
        this.session = session;
    }

    @Override
    public final void run()
    {
        session.lock.lock();
        try
        {
            // A null handler means cancelTimer has already run, so a task that was waiting on the
            // lock must not send again.
            if (session.handler == null)
                return;

            // If retry indefinite
            if (session.maxAttempts == -1)
            {
                session.scheduleRetry(session.delay);
                if (session.payload != null)
                    UdpClient.getInstance().sendPacket(session.payload);
                else
                    UdpClient.getInstance().sendCommand(session.messageId);
            }
            // Else retry countable
            else if (session.attempt < session.maxAttempts)
            {
                // With maxAttempts 3, the first send is attempt 1, two retries raise it to 3, and
                // the next expiry gives up.
                session.attempt++;
                session.scheduleRetry(session.delay);
                if (session.payload != null)
                    UdpClient.getInstance().sendPacket(session.payload);
                else
                    UdpClient.getInstance().sendCommand(session.messageId);
            }
            // Else give up
            else
            {
                if (session.listener != null)
                    session.listener.onProgress(session.sessionId);

                session.close();
            }
        }
        finally
        {
            session.lock.unlock();
        }
    }
}
