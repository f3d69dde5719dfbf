/*
 * Holds one race. decode fills the summary fields from a binary record, other fields carry
 * details, and Parcelable support lets a race be passed between Android components. decode reads
 * fields in a fixed order and returns the next offset, so a caller can continue reading there.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order and
 * types, or every later field is misread.
 */
package app.feed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.codec.MapUtils;

import com.privevex.R;

import java.util.Locale;

public class RaceInfo implements Parcelable {

    public String name;
    public String countryCode;
    /**
     * Only value 1 has a name in getCategoryName; any other value gives "".
     */
    public int category;
    /**
     * Metres; decoded as an unsigned 24-bit value, so 0 to 16777215.
     */
    public int distance;

    /**
     * Decoded as an unsigned 16-bit value, 0 to 65535.
     */
    public int id;
    public int elevation;
    /**
     * Start time in seconds (RaceAdapter multiplies by 1000), decoded as an unsigned 32-bit value.
     */
    public long date;
    public long deadline;
    public long registrationTime;
    public int minAge;
    public int maxAge;
    public int capacity;

    public String url;
    public String website;
    public String location;

    /**
     * Parcelled as a single byte, 1 for true.
     */
    public boolean flagged = false;

    // Filled from the race details reply; flags holds bits read by the tracking side.
    public String description;
    public String email;
    public int elevationLoss;
    public int athleteCount;
    public int trackedAthleteCount;
    public long firstExpectedTime;
    public int flags;
    public boolean detailsLoaded = false;

    public RaceInfo() {

    }

    /**
     * Only category 1 maps to a string resource; every other value yields an empty string, which
     * RaceAdapter still places after a separator.
     */
    public String getCategoryName(Context context) {
        switch (category) {
            case 1:
                return context.getString(R.string.race_category_trailrunning);
            default:
                return "";
        }
    }

    public String getCountry() {
        if (countryCode.length() == 2) {
            Locale locale = new Locale("", countryCode);
            // The field is overwritten in place, so "FR" becomes the default locale's name (e.g.
            // "France" in English); later calls and writeToParcel then use that name unless its
            // length happens to be 2.
            countryCode = locale.getDisplayCountry();
        }
        return countryCode;
    }

    /**
     * Record layout: id 2 bytes, date 4, name length 1, name, country code 2, category 1,
     * distance 3, so 13 bytes plus the name. Returns the offset after the record, e.g. start 10
     * with a 5-byte name gives 28, or 0 when data is too short; fields read before the cut stay
     * set. Elevation, ages and the remaining fields are left untouched.
     */
    public int decode(byte[] data, int offset) {
        // newOffset is always the end of the field about to be read and offset its start; checking
        // newOffset against data.length before each read keeps every read inside the array.
        int newOffset = offset + 2;
        if (newOffset > data.length) return 0;
        id = MapUtils.readUnsignedShort(data, offset);

        offset = newOffset;
        newOffset += 4;
        if (newOffset > data.length) return 0;
        date = MapUtils.readUnsignedIntOr(data, offset, 0L);

        offset = newOffset;
        newOffset += 1;
        if (newOffset > data.length) return 0;
        int len = MapUtils.readUnsignedByte(data, offset);

        offset = newOffset;
        // len ranges from 0 to 255; a zero length adds nothing, and the country code follows right
        // after the length byte.
        newOffset += len;
        if (newOffset > data.length) return 0;
        name = MapUtils.readString(data, offset, len);

        offset = newOffset;
        newOffset += 2;
        if (newOffset > data.length) return 0;
        countryCode = MapUtils.readString(data, offset, 2);

        offset = newOffset;
        newOffset += 1;
        if (newOffset > data.length) return 0;
        category = MapUtils.readUnsignedByte(data, offset);

        offset = newOffset;
        newOffset += 3;
        if (newOffset > data.length) return 0;
        distance = MapUtils.readUnsignedInt24(data, offset);

        // The returned offset is where the next record would start.
        return newOffset;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is what the Parcel constructor reads back; a new field must go at the same
        // position in both.
        dest.writeInt(id);
        dest.writeInt(category);
        dest.writeInt(distance);
        dest.writeInt(elevation);

        dest.writeInt(minAge);
        dest.writeInt(maxAge);
        dest.writeInt(capacity);

        dest.writeLong(date);
        dest.writeLong(deadline);
        dest.writeLong(registrationTime);

        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(website);
        dest.writeString(location);
        dest.writeString(countryCode);

        // Booleans travel as one byte because Parcel has no boolean writer used here; the read
        // side compares with 1.
        dest.writeByte((byte)(flagged ? 1 : 0));

        dest.writeString(description);
        dest.writeString(email);
        dest.writeInt(elevationLoss);
        dest.writeInt(athleteCount);
        dest.writeInt(trackedAthleteCount);
        dest.writeLong(firstExpectedTime);
        dest.writeInt(flags);
        dest.writeByte((byte)(detailsLoaded ? 1 : 0));
    }

    /**
     * Android uses CREATOR to rebuild RaceInfo objects and arrays from a Parcel.
     */
    public static final Creator<RaceInfo> CREATOR = new Creator() {
        public RaceInfo createFromParcel(Parcel in) {
            return new RaceInfo(in);
        }

        public RaceInfo[] newArray(int size) {
            return new RaceInfo[size];
        }
    };

    /**
     * Reads exactly the sequence writeToParcel wrote, starting with id, category, distance and
     * elevation.
     */
    public RaceInfo(Parcel in) {
        id = in.readInt();
        category = in.readInt();
        distance = in.readInt();
        elevation = in.readInt();

        minAge = in.readInt();
        maxAge = in.readInt();
        capacity = in.readInt();

        date = in.readLong();
        deadline = in.readLong();
        registrationTime = in.readLong();

        name = in.readString();
        url = in.readString();
        website = in.readString();
        location = in.readString();
        countryCode = in.readString();

        // Any byte other than 1 reads back as false.
        flagged = in.readByte() == 1;

        description = in.readString();
        email = in.readString();
        elevationLoss = in.readInt();
        athleteCount = in.readInt();
        trackedAthleteCount = in.readInt();
        firstExpectedTime = in.readLong();
        flags = in.readInt();
        detailsLoaded = in.readByte() == 1;
    }
}
