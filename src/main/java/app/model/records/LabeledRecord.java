/*
 * Mutable holder pairing an integer code with a name string, a tag string and a millisecond
 * timestamp.
 */
package app.model.records;

public class LabeledRecord {
    public int code;
    public String name;
    public String tag;
    public long timeMillis;

    public LabeledRecord(int code, String name, String tag, long timeMillis) {
        this.code = code;
        this.name = name;
        this.tag = tag;
        this.timeMillis = timeMillis;
    }
}
