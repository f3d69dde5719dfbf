/*
 * Mutable holder for an integer kind, a raw byte payload and a millisecond timestamp, all set by
 * the constructor.
 */
package app.model.records;

public class BinaryRecord {
    public int kind;
    public byte[] payload;
    public long timeMillis;

    public BinaryRecord(int kind, byte[] payload, long timeMillis) {
        this.kind = kind;
        this.payload = payload;
        this.timeMillis = timeMillis;
    }
}
