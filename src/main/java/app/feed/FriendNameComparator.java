package app.feed;

import java.util.Comparator;

public final class FriendNameComparator implements Comparator {

    public final static FriendNameComparator INSTANCE = new FriendNameComparator();

    /**
     * Orders by the first character only, so names sharing it compare equal. name must be
     * non-null.
     */
    public final int compare(Object a, Object b) {
        FriendEntry x = (FriendEntry) a; FriendEntry y = (FriendEntry) b;

        if (!x.name.isEmpty() && !y.name.isEmpty()) {

            return Character.compare(x.name.charAt(0), y.name.charAt(0));
        }
        return Boolean.compare(x.name.isEmpty(), y.name.isEmpty());

    }
}
