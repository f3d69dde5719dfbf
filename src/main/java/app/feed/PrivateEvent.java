/*
 * Event details that can be passed between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must read and write fields in the same order (id, user type, name,
 * code, start time, visibility byte), which differs from the constructor parameter order. The
 * five-argument constructor leaves isPublic false.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public class PrivateEvent implements Parcelable {
    public long eventId;
    public int userType;
    public String eventName;
    public long startTime;
    public String eventCode;
    public boolean isPublic;

    public PrivateEvent(long id, int type, String name, long time, String code) {
        eventId = id;
        userType = type;
        eventName = name;
        startTime = time;
        eventCode = code;
    }

    public PrivateEvent(long id, int type, String name, long time, String code, boolean visibility) {
        eventId = id;
        userType = type;
        eventName = name;
        startTime = time;
        eventCode = code;
        isPublic = visibility;
    }

    public PrivateEvent(Parcel in) {
        eventId = in.readLong();
        userType = in.readInt();
        eventName = in.readString();
        eventCode = in.readString();
        startTime = in.readLong();
        // Visibility travels as one byte: 1 means public, and any other value reads back as false.
        isPublic = in.readByte() == (byte) 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(eventId);
        dest.writeInt(userType);
        dest.writeString(eventName);
        dest.writeString(eventCode);
        dest.writeLong(startTime);
        dest.writeByte(isPublic ? (byte) 1 : (byte) 0);
    }

    /**
     * CREATOR is the static field that Android looks up to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<PrivateEvent> CREATOR = new Parcelable.Creator<PrivateEvent>() {
        @Override
        public PrivateEvent createFromParcel(Parcel in) {
            return new PrivateEvent(in);
        }

        @Override
        public PrivateEvent[] newArray(int size) {
            return new PrivateEvent[size];
        }
    };
}
