/*
 * Describes one track or race route with distance, ascent, descent, altitude and text fields, and
 * can be sent through a Parcel. writeToParcel and the Parcel constructor must keep the same field
 * order and types. getId sets a high bit on race ids.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable {

    public long id;
    public long timestamp;

    public int distance;
    public int ascent;
    public int descent;
    public int altitude;

    public byte type;

    public String name;
    public String description;

    public boolean isRace;

    public Track() {

    }

    /**
     * For a race, bit 31 is set in the returned value, so id 5 becomes 2147483653; a plain track
     * returns id unchanged.
     */
    public long getId() {
        if (isRace) return id | 0x80000000L;
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(distance);
        dest.writeInt(ascent);
        dest.writeInt(descent);
        dest.writeInt(altitude);
        dest.writeByte(type);
        dest.writeLong(timestamp);
        dest.writeString(name);
        dest.writeString(description);
        // One byte, 1 for true; the read side treats only 1 as true.
        dest.writeByte((byte)(isRace ? 1 : 0));
    }

    public static final Creator<Track> CREATOR = new Creator() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them: id, the four ints, type, timestamp,
     * strings, then the race flag.
     */
    public Track(Parcel in) {
        id = in.readLong();

        distance = in.readInt();
        ascent = in.readInt();
        descent = in.readInt();
        altitude = in.readInt();
        type = in.readByte();
        timestamp = in.readLong();
        name = in.readString();
        description = in.readString();
        isRace = in.readByte() == 1;
    }
}
