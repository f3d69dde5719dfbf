package model.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel reads are positional, so the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Adding, removing or reordering a field on only one side shifts every
 * later value.
 * As recorded and received, the fields hold in turn: the time in seconds, latitude, longitude,
 * distance in metres, speed in km/h, altitude, heart rate and the accuracy flags.
 */
public class SegmentData implements Parcelable {

    public int type;

    public float speed;
    public float distance;

    public int heartRate;
    public float altitude;
    public int cadence;
    public int power;

    public byte zone;

    public SegmentData(int type, float speed, float distance, int heartRate, float altitude, int cadence, int power, byte zone) {
        this.type = type;
        this.speed = speed;
        this.distance = distance;
        this.heartRate = heartRate;
        this.altitude = altitude;
        this.cadence = cadence;
        this.power = power;
        this.zone = zone;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeFloat(speed);
        out.writeFloat(distance);
        out.writeInt(heartRate);
        out.writeFloat(altitude);
        out.writeInt(cadence);
        out.writeInt(power);
        // zone goes last as a single byte; the constructor reads it last too.
        out.writeByte(zone);
    }

    public static final Creator<SegmentData> CREATOR
            = new Creator<SegmentData>() {
        @Override
        public SegmentData createFromParcel(Parcel in) {
            return new SegmentData(in);
        }

        @Override
        public SegmentData[] newArray(int size) {
            return new SegmentData[size];
        }
    };

    public SegmentData(Parcel in) {
        type = in.readInt();
        speed = in.readFloat();
        distance = in.readFloat();
        heartRate = in.readInt();
        altitude = in.readFloat();
        cadence = in.readInt();
        power = in.readInt();
        zone = in.readByte();
    }

}
