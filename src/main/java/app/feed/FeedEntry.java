package app.feed;

/**
 * Feed entry
 */
public class FeedEntry {

    /**
     * The entry's type
     */
    public int type;

    /**
     * Time of the event (seconds since epoch)
     */
    public long timestamp;

    /**
     * The entry's associated race name
     */
    public String raceName;

    /**
     * The entry's associated user name
     */
    public String userName;

    /**
     * The entry's associated user id
     */
    public long userId;

    /**
     * The entry's subtype
     */
    public int subtype;

    /**
     * Creates a new instance of the entry
     *
     * @param type      the entry's type
     * @param timestamp Time of the event (seconds since epoch)
     * @param raceName  The entry's associated race name
     * @param userName  The entry's associated user name
     * @param userId The associated user id
     * @param subtype   The entry's subtype
     */
    public FeedEntry(int type, long timestamp, String raceName, String userName, long userId, int subtype) {
        // The fields are stored as given, and null is not checked. FeedAdapter calls isEmpty on
        // raceName and userName, so both must be non-null.
        this.type = type;
        // The timestamp is in seconds. FeedAdapter multiplies it by 1000 before building a Date.
        this.timestamp = timestamp;
        this.raceName = raceName;
        this.userName = userName;
        this.userId = userId;
        this.subtype = subtype;
    }
}
