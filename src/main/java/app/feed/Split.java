package app.feed;

/**
 * Plain data holder for one split, with no methods and no checks on its values.
 */
public class Split {

    public int index;

    public long time;
    public long duration;

    public String label;

    /**
     * Id of the user who owns the event; index, label and time hold its event id, name and start
     * time (seconds).
     */
    public long ownerId;

}
