/*
 * Mutable holder for a long sequence number, a raw byte payload and a millisecond timestamp.
 */
package app.model.records;

public class TimedBlob {
    public long sequence;
    public byte[] payload;
    public long timeMillis;

    public TimedBlob(long sequence, byte[] payload, long timeMillis) {
        this.sequence = sequence;
        this.payload = payload;
        this.timeMillis = timeMillis;
    }
}
