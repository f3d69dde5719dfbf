/*
 * Same ordering as NameComparator: first character only, empty names last. Example: comparing "Bo"
 * with "" gives Boolean.compare(false, true), which is -1, so "Bo" comes first.
 */
package app.feed;

import java.util.Comparator;

public final class NameComparatorAlt implements Comparator {
    public static final NameComparatorAlt INSTANCE = new NameComparatorAlt();

    @Override
    public int compare(Object o, Object o2) {
        FriendEntry e1 = (FriendEntry) o;
        FriendEntry e2 = (FriendEntry) o2;
        if (!e1.name.isEmpty() && !e2.name.isEmpty()) {
            return Character.compare(e1.name.charAt(0), e2.name.charAt(0));
        }
        return Boolean.compare(e1.name.isEmpty(), e2.name.isEmpty());
    }
}
