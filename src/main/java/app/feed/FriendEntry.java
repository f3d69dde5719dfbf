/*
 * Holds one friend's user id, email and display name, and lets Android pass an entry between
 * components through a Parcel.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendEntry implements Parcelable {

    public long userId;
    public String email;
    public String name;


    public FriendEntry(long userId, String email, String name) {
        super();
        this.userId = userId;
        this.email = email;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the Parcel constructor, which reads the values back
        // in the same sequence.
        dest.writeLong(userId);
        dest.writeString(email);
        dest.writeString(name);
    }

    /**
     * Android calls this to rebuild single entries and arrays of entries from a Parcel.
     */
    public static final Creator<FriendEntry> CREATOR = new Creator() {
        public Object createFromParcel(Parcel in) {
            return new FriendEntry(in);
        }

        public FriendEntry[] newArray(int size) {
            return new FriendEntry[size];
        }
    };

    public FriendEntry(Parcel in) {
        userId = in.readLong();
        email = in.readString();
        name = in.readString();
    }
}
