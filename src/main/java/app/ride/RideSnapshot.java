/*
 * Keeps one rider's live state. Identity and profile come from byte packets; position and ride
 * metrics come from sample or fix packets. readIdentity and readProfile return the offset just
 * past what they consumed, or 0 when the data is too short; fields read before the shortfall keep
 * their new values. updateFromSample derives rpm by smoothing a speed computed from distance over
 * time. updateFromFix reads rpm, speed, cadence, power and heart rate straight from the packet and
 * derives interval, instantSpeed, pace and two smoothed rates. Both feed each accepted position
 * into the LocationEstimator, which currentPoint can read. The Parcel constructor must read fields
 * in the order writeToParcel writes them.
 */
package app.ride;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.codec.MapUtils;
import app.map2.LatLngPoint;
import tracking.LocationEstimator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.privevex.R;

import java.util.Locale;

public class RideSnapshot extends RideSample implements Parcelable {
    /**
     * previousTimestamp, previousCadence and previousSpeed hold the last fix handled by the
     * later-fix branch of updateFromFix; that branch takes its deltas from them.
     */
    public long previousTimestamp;
    public int cadence;
    public String firstName;
    public float speed;
    public int code;
    /**
     * Position of the last accepted packet; updateFromSample measures distance from it.
     */
    public LatLngPoint lastRecordedPoint;
    public int heartRate;
    public float pace;
    public long startTime;
    /**
     * Stays false until a packet with a nonzero latitude and longitude is accepted; the first such
     * packet sets the baselines.
     */
    public boolean initialized;
    public double smoothedRatio;
    public long timestamp;
    public float instantSpeed;
    public long lastTimestamp;
    public int altitude;
    public float interval;
    public long id;
    public String ageGroup;
    public String countryName;
    /**
     * Scratch for the position being decoded. After a zero-coordinate abort it may hold part of a
     * rejected position while point is unchanged.
     */
    public LatLngPoint pendingPoint;
    public float previousSpeed;
    public double smoothedRate;
    public int power;
    public int previousCadence;
    public byte age;
    public String sex;
    /**
     * Fed every accepted position with the current rpm and arrival time. It is not parceled, so an
     * unparceled copy starts with a fresh estimator.
     */
    public LocationEstimator statistics;
    public String lastName;
    public float rpm;

    public static final Parcelable.Creator<RideSnapshot> CREATOR = new Parcelable.Creator<RideSnapshot>() {
        @Override
        public RideSnapshot createFromParcel(Parcel parcel) {
            return new RideSnapshot(parcel);
        }

        @Override
        public RideSnapshot[] newArray(int size) {
            return new RideSnapshot[size];
        }
    };


    /**
     * Unparceled copies start lastRecordedPoint, pendingPoint, altitude, lastTimestamp and the
     * previous and smoothed values at their initial values, because writeToParcel does not write
     * them.
     */
    public RideSnapshot(Parcel parcel) {
        this.code = 0;
        this.firstName = "";
        this.lastName = "";
        this.sex = "";
        this.ageGroup = "";
        this.countryName = "";
        this.age = 0;
        this.lastRecordedPoint = new LatLngPoint();
        this.pendingPoint = new LatLngPoint();
        this.altitude = 0;
        this.initialized = false;
        this.id = parcel.readLong();
        this.code = parcel.readInt();
        this.firstName = parcel.readString();
        this.lastName = parcel.readString();
        this.sex = parcel.readString();
        this.ageGroup = parcel.readString();
        this.countryName = parcel.readString();
        this.age = parcel.readByte();
        double latitude = parcel.readDouble();
        double longitude = parcel.readDouble();
        this.point = new LatLngPoint(latitude, longitude);
        this.cadence = parcel.readInt();
        this.power = parcel.readInt();
        this.heartRate = parcel.readInt();
        this.interval = parcel.readFloat();
        this.pace = parcel.readFloat();
        this.speed = parcel.readFloat();
        this.rpm = parcel.readFloat();
        this.instantSpeed = parcel.readFloat();
        this.timestamp = parcel.readLong();
        this.startTime = parcel.readLong();
        this.initialized = parcel.readByte() == 1;
        this.statistics = new LocationEstimator();
    }


    public RideSnapshot(long startTime, long id) {
        this.code = 0;
        this.firstName = "";
        this.lastName = "";
        this.sex = "";
        this.ageGroup = "";
        this.countryName = "";
        this.age = 0;
        this.lastRecordedPoint = new LatLngPoint();
        this.pendingPoint = new LatLngPoint();
        this.altitude = 0;
        this.initialized = false;
        this.startTime = startTime;
        this.timestamp = 0;
        this.lastTimestamp = 0;
        this.previousCadence = 0;
        this.previousSpeed = 0.0f;
        this.smoothedRate = 0.0d;
        this.smoothedRatio = 0.0d;
        this.previousTimestamp = 0L;
        this.id = id;
        // The cast keeps the low 32 bits: id 4294967297 gives code 1.
        this.code = (int) id;
        this.statistics = new LocationEstimator();
    }


    /**
     * id keeps its Java default of 0 here.
     */
    public RideSnapshot(long startTime, int code) {
        this.code = 0;
        this.firstName = "";
        this.lastName = "";
        this.sex = "";
        this.ageGroup = "";
        this.countryName = "";
        this.age = 0;
        this.lastRecordedPoint = new LatLngPoint();
        this.pendingPoint = new LatLngPoint();
        this.altitude = 0;
        this.initialized = false;
        this.startTime = startTime;
        this.timestamp = 0;
        this.lastTimestamp = 0;
        this.previousCadence = 0;
        this.previousSpeed = 0.0f;
        this.smoothedRate = 0.0d;
        this.smoothedRatio = 0.0d;
        this.previousTimestamp = 0L;
        this.code = code;
        this.statistics = new LocationEstimator();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Layout: a 4-byte unsigned id, a length byte n, then n name bytes, which go into lastName.
     * With offset 10 and n 5 it returns 20. It returns 0 on any shortfall; id may already be set
     * by then.
     */
    public int readIdentity(byte[] data, int offset) {
        if (data.length < offset + 4) {
            return 0;
        }
        this.id = MapUtils.readUnsignedIntOr(data, offset, 0L);
        int lengthPos = offset + 4;
        if (data.length < lengthPos + 1) {
            return 0;
        }
        int nameLength = data[lengthPos];
        // Java bytes are signed, so a length byte of 128 or more reads as negative and is
        // rejected.
        if (nameLength < 0) {
            return 0;
        }
        int nameStart = lengthPos + 1;
        if (data.length < nameStart + nameLength) {
            return 0;
        }
        this.lastName = MapUtils.readString(data, nameStart, nameLength);
        return nameStart + nameLength;
    }

    /**
     * Layout: a 2-byte unsigned code, a length byte, firstName, then a flags byte. Optional fields
     * follow in bit order: bit 0 a length-prefixed lastName, bit 1 a sex byte, bit 2 an age byte,
     * bit 3 a two-letter country code. For example, flags 0x05 means lastName then age, with no
     * sex or country. Cleared flags reset their fields to empty or 0.
     */
    public int readProfile(byte[] data, int offset, Context context) {
        if (data.length < offset + 2) {
            return 0;
        }
        this.code = MapUtils.readUnsignedShort(data, offset);
        int lengthPos = offset + 2;
        if (data.length < lengthPos + 1) {
            return 0;
        }
        // A length byte of 128 or more reads as negative and is rejected.
        int nameLength = data[lengthPos];
        if (nameLength < 0) {
            return 0;
        }
        int nameStart = lengthPos + 1;
        if (data.length < nameStart + nameLength) {
            return 0;
        }
        this.firstName = MapUtils.readString(data, nameStart, nameLength);
        if (data.length < nameStart + nameLength + 1) {
            return 0;
        }
        int pos = nameStart + nameLength + 1;
        // Flags byte tells which optional fields follow
        byte flags = data[nameStart + nameLength];
        if ((flags & 1) != 0) {
            if (data.length < pos + 1) {
                return 0;
            }
            int valueStart = pos + 1;
            byte lastNameLength = data[pos];
            if (lastNameLength < 0) {
                return 0;
            }
            pos = valueStart + lastNameLength;
            if (data.length < pos) {
                return 0;
            }
            this.lastName = MapUtils.readString(data, valueStart, lastNameLength);

        } else {
            this.lastName = "";
        }
        if ((flags & 2) != 0) {
            if (data.length < pos + 1) {
                return 0;
            }
            int next = pos + 1;
            // 'M' or 'F'
            if (data[pos] == 77) {
                this.sex = context.getString(R.string.sex_male);
            } else if (data[pos] == 70) {
                this.sex = context.getString(R.string.sex_female);
            }
            pos = next;
        } else {
            this.sex = "";
        }
        if ((flags & 4) != 0) {
            if (data.length < pos + 1) {
                return 0;
            }
            int next = pos + 1;
            byte ageValue = data[pos];
            // A negative byte is stored as is, while ageGroup becomes empty.
            this.age = ageValue;
            // Bands are upper-exclusive: 11 gives "Sub 12", 12 gives "Sub 14", 27 gives "Sen" (23
            // to 29), 42 gives "V40", and 100 or more gives "V100".
            this.ageGroup = ageValue < 0 ? "" : ageValue < 12 ? "Sub 12" : ageValue < 14 ? "Sub 14" : ageValue < 16 ? "Sub 16" : ageValue < 18 ? "Sub 18" : ageValue < 23 ? "Sub 23" : ageValue < 30 ? "Sen" : ageValue < 35 ? "V30" : ageValue < 40 ? "V35" : ageValue < 45 ? "V40" : ageValue < 50 ? "V45" : ageValue < 55 ? "V50" : ageValue < 60 ? "V55" : ageValue < 65 ? "V60" : ageValue < 70 ? "V65" : ageValue < 75 ? "V70" : ageValue < 80 ? "V75" : ageValue < 85 ? "V80" : ageValue < 90 ? "V85" : ageValue < 95 ? "V90" : ageValue < 100 ? "V95" : "V100";
            pos = next;
        } else {
            this.age = 0;
            this.ageGroup = "";
        }
        if ((flags & 8) != 0) {
            if (data.length < pos + 2) {
                return 0;
            }
            // Two-letter country code
            this.countryName = new Locale("", MapUtils.readString(data, pos, 2)).getDisplayCountry();
            pos += 2;
        } else {
            this.countryName = "";
        }
        return pos;
    }


    /**
     * Packet layout: an unsigned 32-bit millisecond timestamp at offset, a float latitude at +4
     * and a float longitude at +8. Any exception, such as a short array, is recorded in
     * Crashlytics and can leave fields partly updated.
     */
    public void updateFromSample(byte[] data, int offset, long now) {
        try {
            if (!this.initialized) {
                this.pendingPoint.latitude = (double) MapUtils.readFloat(data, offset + 4);
                if (this.pendingPoint.latitude == 0.0d) {
                    return;
                }
                this.pendingPoint.longitude = (double) MapUtils.readFloat(data, offset + 8);
                if (this.pendingPoint.longitude == 0.0d) {
                    return;
                }
                // The first accepted packet only sets the baselines. No speed can be derived until
                // a second packet gives a time span.
                this.timestamp = MapUtils.readUnsignedIntOr(data, offset, 0L);
                this.point.copyFrom(this.pendingPoint);
                this.lastTimestamp = this.timestamp;
                this.lastRecordedPoint.copyFrom(this.point);
                this.initialized = true;
                this.statistics.update(this.pendingPoint.latitude, this.pendingPoint.longitude, this.rpm, now);
            } else {
                this.timestamp = MapUtils.readUnsignedIntOr(data, offset, 0L);
                double elapsedMs = (double) (this.timestamp - this.lastTimestamp);
                Double.isNaN(elapsedMs);
                double elapsedSeconds = elapsedMs / 1000.0d;
                // A repeated or older timestamp (elapsed zero or negative) skips the packet,
                // though timestamp has already been overwritten.
                if (elapsedSeconds > 0.0d) {
                    this.pendingPoint.latitude = (double) MapUtils.readFloat(data, offset + 4);
                    if (this.pendingPoint.latitude == 0.0d) {
                        return;
                    }
                    this.pendingPoint.longitude = (double) MapUtils.readFloat(data, offset + 8);
                    if (this.pendingPoint.longitude == 0.0d) {
                        return;
                    }
                    this.point.copyFrom(this.pendingPoint);
                    LatLngPoint previous = this.lastRecordedPoint;
                    double prevLatitude = previous.latitude;
                    double prevLongitude = previous.longitude;
                    LatLngPoint current = this.pendingPoint;
                    // Distance over seconds, times 3.6; this converts m/s to km/h when the
                    // distance is in metres. Worked example: 50 over 2000 ms is 25 per second,
                    // giving 90.
                    double measuredSpeed = (MapUtils.haversineDistance(prevLatitude, prevLongitude, current.latitude, current.longitude) / elapsedSeconds) * 3.6d;
                    double currentRpm = this.rpm;
                    Double.isNaN(currentRpm);
                    // Low-pass filter: keep 90% of the previous value
                    this.rpm = (float) ((currentRpm * 0.9d) + (measuredSpeed * 0.1d));
                    this.lastTimestamp = this.timestamp;
                    this.lastRecordedPoint.copyFrom(this.point);
                    this.initialized = true;
                    this.statistics.update(this.pendingPoint.latitude, this.pendingPoint.longitude, this.rpm, now);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Packet layout: timestamp +0 (4 bytes), latitude +4, longitude +8, raw rpm +12 (2 bytes),
     * speed +14 (3 bytes), cadence +17, power +19 and heart rate +21 (2 bytes each), and, when
     * hasAltitude is set, an altitude byte at +23. Exceptions are recorded in Crashlytics.
     */
    public void updateFromFix(byte[] data, int offset, long now, boolean hasAltitude) {
        try {
            if (!this.initialized) {
                this.pendingPoint.latitude = (double) MapUtils.readFloat(data, offset + 4);
                if (this.pendingPoint.latitude == 0.0d) {
                    return;
                }
                this.pendingPoint.longitude = (double) MapUtils.readFloat(data, offset + 8);
                if (this.pendingPoint.longitude == 0.0d) {
                    return;
                }
                this.timestamp = MapUtils.readUnsignedIntOr(data, offset, 0L);
                this.point.copyFrom(this.pendingPoint);
                // Scales the 16-bit value onto 0..250: raw 32768 gives about 125.0.
                this.rpm = (((float) MapUtils.readUnsignedShort(data, offset + 12)) / 65535.0f) * 250.0f;
                this.speed = (float) MapUtils.readUnsignedInt24(data, offset + 14);
                this.cadence = MapUtils.readUnsignedShort(data, offset + 17);
                this.power = MapUtils.readUnsignedShort(data, offset + 19);
                this.heartRate = MapUtils.readUnsignedShort(data, offset + 21);
                if (hasAltitude) {
                    this.altitude = MapUtils.readUnsignedByte(data, offset + 23);
                }
                // rpm 120 gives 0.5. At or below 0.1 the value is fixed at 60, which avoids
                // dividing by a value near zero.
                if (this.rpm > 0.1f) {
                    this.interval = 60.0f / this.rpm;
                } else {
                    this.interval = 60.0f;
                }
                // now is in milliseconds and is compared in seconds, so startTime must be in
                // seconds.
                long nowSeconds = now / 1000;
                if (nowSeconds > this.startTime) {
                    double distance = (double) this.speed;
                    double elapsed = (double) (nowSeconds - this.startTime);
                    Double.isNaN(distance);
                    Double.isNaN(elapsed);
                    // Worked example: speed 9000 over 1800 s gives 5, times 3.6 is 18; pace is
                    // then 60/18 ≈ 3.33.
                    this.instantSpeed = (float) ((distance / elapsed) * 3.6d);
                    if (this.instantSpeed > 0.1f) {
                        this.pace = 60.0f / this.instantSpeed;
                    } else {
                        this.pace = 60.0f;
                    }
                } else {
                    this.instantSpeed = 0.0f;
                    this.pace = 60.0f;
                }
                this.lastTimestamp = this.timestamp;
                this.lastRecordedPoint.copyFrom(this.point);
                this.initialized = true;
                this.statistics.update(this.pendingPoint.latitude, this.pendingPoint.longitude, this.rpm, now);
            } else {
                this.timestamp = MapUtils.readUnsignedIntOr(data, offset, 0L);
                // A repeated timestamp drops the whole packet, so a resent fix changes nothing.
                if (this.timestamp == this.lastTimestamp) {
                    return;
                }
                this.pendingPoint.latitude = (double) MapUtils.readFloat(data, offset + 4);
                if (this.pendingPoint.latitude == 0.0d) {
                    return;
                }
                this.pendingPoint.longitude = (double) MapUtils.readFloat(data, offset + 8);
                if (this.pendingPoint.longitude == 0.0d) {
                    return;
                }
                this.point.copyFrom(this.pendingPoint);
                this.rpm = (((float) MapUtils.readUnsignedShort(data, offset + 12)) / 65535.0f) * 250.0f;
                this.speed = (float) MapUtils.readUnsignedInt24(data, offset + 14);
                this.cadence = MapUtils.readUnsignedShort(data, offset + 17);
                this.power = MapUtils.readUnsignedShort(data, offset + 19);
                this.heartRate = MapUtils.readUnsignedShort(data, offset + 21);
                if (hasAltitude) {
                    this.altitude = MapUtils.readUnsignedByte(data, offset + 23);
                }
                if (this.rpm > 0.1f) {
                    this.interval = 60.0f / this.rpm;
                } else {
                    this.interval = 60.0f;
                }
                long nowSeconds = now / 1000;
                if (nowSeconds > this.startTime) {
                    double distance = (double) this.speed;
                    double elapsed = (double) (nowSeconds - this.startTime);
                    Double.isNaN(distance);
                    Double.isNaN(elapsed);
                    this.instantSpeed = (float) ((distance / elapsed) * 3.6d);
                    if (this.instantSpeed > 0.1f) {
                        this.pace = 60.0f / this.instantSpeed;
                    } else {
                        this.pace = 60.0f;
                    }
                } else {
                    this.instantSpeed = 0.0f;
                    this.pace = 60.0f;
                }
                float currentSpeed = this.speed;
                // The first branch never sets previousCadence. The fix after initialisation
                // therefore always takes this reset path and only seeds the previous values.
                if (currentSpeed == this.previousSpeed || this.timestamp == this.previousTimestamp || this.previousCadence == 0) {
                    this.smoothedRate = 0.0d;
                    this.smoothedRatio = 0.0d;
                } else {
                    double cadenceDelta = (double) (this.cadence - this.previousCadence);
                    double speedDelta = (double) (currentSpeed - this.previousSpeed);
                    double timeDelta = (double) (this.timestamp - this.previousTimestamp);
                    Double.isNaN(timeDelta);
                    Double.isNaN(cadenceDelta);
                    Double.isNaN(speedDelta);
                    // Exponential smoothing, 75% weight on the new value; time delta in hours
                    this.smoothedRate = (cadenceDelta / (timeDelta / 3600000.0d) * 0.75d) + (this.smoothedRate * 0.25d);
                    // Cadence change per unit of speed change, smoothed with the same 75/25
                    // weights. speedDelta cannot be zero here, because equal speeds took the reset
                    // path.
                    this.smoothedRatio = (cadenceDelta / speedDelta * 0.75d) + (this.smoothedRatio * 0.25d);
                }
                // These updates happen only in this branch, so the next fix's deltas span exactly
                // one accepted fix.
                this.previousTimestamp = this.timestamp;
                this.previousCadence = this.cadence;
                this.previousSpeed = this.speed;
                this.lastTimestamp = this.timestamp;
                this.lastRecordedPoint.copyFrom(this.point);
                this.initialized = true;
                this.statistics.update(this.pendingPoint.latitude, this.pendingPoint.longitude, this.rpm, now);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * With useEstimate it returns a new point from the estimator: the estimate when hasEstimate is
     * set, otherwise the estimator's stored latitude and longitude. Without it, it returns
     * this.point itself, which later packets will change in place.
     */
    public LatLngPoint currentPoint(boolean useEstimate) {
        if (useEstimate) {
            LocationEstimator locationEstimator = this.statistics;
            return new LatLngPoint(locationEstimator.hasEstimate ? locationEstimator.estLatitude : locationEstimator.latitude, locationEstimator.hasEstimate ? locationEstimator.estLongitude : locationEstimator.longitude);
        }
        return this.point;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order and types here must match the Parcel constructor exactly. altitude, the
        // estimator and the previous and smoothed values are not written.
        parcel.writeLong(this.id);
        parcel.writeInt(this.code);
        parcel.writeString(this.firstName);
        parcel.writeString(this.lastName);
        parcel.writeString(this.sex);
        parcel.writeString(this.ageGroup);
        parcel.writeString(this.countryName);
        parcel.writeByte(this.age);
        parcel.writeDouble(this.point.latitude);
        parcel.writeDouble(this.point.longitude);
        parcel.writeInt(this.cadence);
        parcel.writeInt(this.power);
        parcel.writeInt(this.heartRate);
        parcel.writeFloat(this.interval);
        parcel.writeFloat(this.pace);
        parcel.writeFloat(this.speed);
        parcel.writeFloat(this.rpm);
        parcel.writeFloat(this.instantSpeed);
        parcel.writeLong(this.timestamp);
        parcel.writeLong(this.startTime);
        parcel.writeByte(this.initialized ? (byte) 1 : 0);
    }
}
