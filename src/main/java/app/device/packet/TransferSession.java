/*
 * Follows one request sent through UdpClient until it is cancelled or its retries run out. The two
 * full constructors and the start factories fill the fields, arm a main-looper Handler with a
 * RetryTask and send at once; each RetryTask resends and rearms through scheduleRetry. The lock
 * serialises RetryTask against cancelTimer on the shared handler. Only sessions from startPending
 * and startQueued are added to UdpClient.sessions, where the receive loop restarts their count on
 * each 'F' or 'E' packet; close and cancel end a session and drop that entry.
 */
package app.device.packet;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privevex.R;

import app.udp.callback.MarkerInterface;

import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks one UDP round-trip from send to response, with retry support.
 * <p>
 * Encapsulates timer scheduling, progress dialog management, and retry accounting
 * for a single outbound command.
 */
public class TransferSession implements MarkerInterface {

    /**
     * RetryTask calls this with the session id only when it gives up after the last attempt.
     */
    public interface ProgressListener {
        void onProgress(int transferId);
    }

    /**
     * Command form: payload stays null, so every retry resends the single command byte via
     * sendCommand. timeoutMs times the first expiry and delayMs each later one.
     */
    public TransferSession(Context context, String dialogTitle, int commandId,
                           int maxRetries, int timeoutMs, int delayMs,
                           ProgressListener listener, int transferId, boolean showDialog) {
        this.context = context;
        if (showDialog)
            showDialog(dialogTitle);

        this.attempt = 1;
        this.maxAttempts = maxRetries;
        this.messageId = commandId;
        this.payload = null;
        this.startTime = timeoutMs;
        this.delay = delayMs;
        this.listener = listener;
        this.sessionId = transferId;

        startTimer(timeoutMs);
        UdpClient.getInstance().sendCommand(commandId);
    }

    /**
     * Payload form: each retry resends the whole array, so a payload above NETWORK_PACKET_SIZE
     * restarts chunking from chunk 0.
     */
    public TransferSession(Context context, String dialogTitle, byte[] payload,
                           int maxRetries, long timeoutMs, long delayMs,
                           ProgressListener listener, int sessionId, boolean showDialog) {
        this.context = context;
        if (showDialog)
            showDialog(dialogTitle);

        this.attempt = 1;
        this.maxAttempts = maxRetries;
        this.messageId = 0;
        this.payload = payload;
        this.startTime = timeoutMs;
        this.delay = delayMs;
        this.listener = listener;
        this.sessionId = sessionId;

        startTimer(timeoutMs);
        UdpClient.getInstance().sendPacket(payload);
    }

    /**
     * Leaves every field at its default and starts nothing; the factory methods below fill it in.
     */
    public TransferSession() {
    }

    public Context context;
    public volatile ProgressListener listener;
    /**
     * Reentrant because RetryTask holds it while close calls cancelTimer, which takes it again.
     */
    public ReentrantLock lock = new ReentrantLock();
    public int attempt;
    public int maxAttempts;
    public int messageId;
    public byte[] payload;
    public Handler handler;
    public ProgressDialog dialog = null;
    public int sessionId;
    /**
     * Holds the initial timeout in milliseconds, not a clock time; the resend runnables pass it
     * back to startTimer.
     */
    public long startTime;
    public long delay;

    /**
     * These flags decide whether an 'F' or an 'E' packet restarts this session's timer.
     * removeEntry clears both, so resend runnables that are already posted do nothing.
     */
    public boolean pendingResend = false;
    public boolean queuedResend = false;

    public void close() {
        listener = null;
        cancelTimer();
        dismissDialog();
        removeEntry();
    }

    public final void cancelTimer() {
        lock.lock();
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces handler without removing tasks posted on the old one, so callers restarting a live
     * timer call cancelTimer first.
     */
    public final void startTimer(long timeoutMs) {
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new RetryTask(this), timeoutMs);
    }

    /**
     * Any earlier dialog is dismissed first so only one is shown. The user cannot cancel it, and
     * it stays until close or dismissDialog.
     */
    public final void showDialog(String title) {
        dismissDialog();
        dialog = new ProgressDialog(context, R.style.muvn_dialog_theme);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Like close, but leaves the progress dialog on screen.
     */
    public void cancel() {
        listener = null;
        cancelTimer();
        removeEntry();
    }

    /**
     * Locks the client monitor, the same one the receive loop holds while posting resend
     * runnables, and removes only the first entry pointing at this session.
     */
    public final void removeEntry() {
        pendingResend = false;
        queuedResend = false;
        UdpClient client = UdpClient.getInstance();
        synchronized (client) {
            Iterator<UdpClient.SessionEntry> it = client.sessions.iterator();
            while (it.hasNext()) {
                if (it.next().callback == this) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Create a session whose retry timer restarts from the first attempt
     * whenever an 'F' packet arrives from the server.
     */
    public static TransferSession startPending(Context context, String dialogTitle,
                                               byte[] payload, int maxRetries, long timeoutMs, long delayMs,
                                               ProgressListener listener, int sessionId, boolean showDialog,
                                               Handler mainThreadHandler) {
        TransferSession session = new TransferSession();
        session.context = context;
        if (showDialog)
            session.showDialog(dialogTitle);

        session.attempt = 1;
        session.maxAttempts = maxRetries;
        session.messageId = 0;
        session.payload = payload;
        session.startTime = timeoutMs;
        session.delay = delayMs;
        session.listener = listener;
        session.sessionId = sessionId;
        session.pendingResend = true;

        // Registered before the timer starts and the payload is sent, so a reply arriving on the
        // receive thread right away already finds the entry.
        UdpClient client = UdpClient.getInstance();
        synchronized (client) {
            client.sessions.add(client.new SessionEntry(session, mainThreadHandler));
        }

        session.startTimer(timeoutMs);
        UdpClient.getInstance().sendPacket(payload);
        return session;
    }

    /**
     * Create a session whose retry timer restarts from the first attempt
     * whenever an 'E' packet arrives from the server.
     */
    public static TransferSession startQueued(Context context, String dialogTitle,
                                              byte[] payload, int maxRetries, long timeoutMs, long delayMs,
                                              ProgressListener listener, int sessionId, boolean showDialog,
                                              Handler mainThreadHandler) {
        TransferSession session = new TransferSession();
        session.context = context;
        if (showDialog)
            session.showDialog(dialogTitle);

        session.attempt = 1;
        session.maxAttempts = maxRetries;
        session.messageId = 0;
        session.payload = payload;
        session.startTime = timeoutMs;
        session.delay = delayMs;
        session.listener = listener;
        session.sessionId = sessionId;
        session.queuedResend = true;

        UdpClient client = UdpClient.getInstance();
        synchronized (client) {
            client.sessions.add(client.new SessionEntry(session, mainThreadHandler));
        }

        session.startTimer(timeoutMs);
        UdpClient.getInstance().sendPacket(payload);
        return session;
    }

    /**
     * Only called from RetryTask under the lock, after it has checked that handler is not null.
     */
    public final void scheduleRetry(long delayMs) {
        handler.postDelayed(new RetryTask(this), delayMs);
    }
}
