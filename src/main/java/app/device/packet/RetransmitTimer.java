/*
 * Holds the one oversized payload being sent in chunks and checks it once a second on a Handler. A
 * payload with no send for over 2500 ms is dropped; otherwise the current chunk is resent after
 * 950 ms without a send, up to three times per chunk request. Each tick reschedules only while
 * handler is non-null, so dropping the payload also stops the polling.
 */
package app.device.packet;

import android.os.Handler;

/**
 * Drives ChunkedPayload retransmission on a fixed schedule.
 */
public class RetransmitTimer {

    public ChunkedPayload chunks;
    public Handler handler;

    /**
     * ChunkedPayload.chunk sets lastSentTime to 0 when it builds the final header-only packet, so
     * the next tick drops the payload.
     */
    public static void clearIfStale(RetransmitTimer t) {
        if (t.chunks != null)
            if (System.currentTimeMillis() - t.chunks.lastSentTime > 2500) {
                t.handler.removeCallbacksAndMessages(null);
                t.handler = null;
                t.chunks = null;
            }
    }

    public static void retransmit(RetransmitTimer t) {
        ChunkedPayload chunks = t.chunks;
        if (chunks != null && System.currentTimeMillis() - chunks.lastSentTime > 950) {
            int retries = chunks.retries;
            if (retries < 3) {
                byte[] chunk = chunks.chunk(chunks.chunkIndex);
                UdpClient.getInstance().sendPacket(chunk);
                // chunk() resets the retry count, so continue from the saved value
                retries++;
                chunks.retries = retries;
            }
        }
    }

    /**
     * While a chain is already running, schedule(false) adds nothing, so repeated large sends
     * cannot stack polls; new Handler() binds to the calling thread's Looper.
     */
    public final void schedule(final boolean retry) {
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearIfStale(RetransmitTimer.this);
                    retransmit(RetransmitTimer.this);
                    if (handler != null) schedule(true);
                }
            }, 1000);
        } else {
            if (retry)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearIfStale(RetransmitTimer.this);
                        retransmit(RetransmitTimer.this);
                        if (handler != null) schedule(true);
                    }
                }, 1000);
        }
    }
}
