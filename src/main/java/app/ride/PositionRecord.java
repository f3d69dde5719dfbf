/*
 * Decodes one position packet into a point, an accuracy byte and a heading. A zero latitude or
 * longitude aborts the parse, leaving gpsFix and positionValid false; on success the point is
 * copied into the inherited point and both flags are set.
 */
package app.ride;

import app.codec.MapUtils;
import app.map2.LatLngPoint;

public class PositionRecord extends RideSample {
    public boolean gpsFix;
    public long timestamp;
    public LatLngPoint latLng;
    public boolean positionValid;
    public String deviceId;

    public PositionRecord(long timestamp, String deviceId) {
        this.gpsFix = false;
        this.positionValid = false;
        this.timestamp = 0L;
        this.latLng = new LatLngPoint();
        this.timestamp = timestamp;
        this.deviceId = deviceId;
    }

    public void parsePacket(byte[] data, int offset) {
        this.latLng.latitude = (double) MapUtils.readFloat(data, offset + 8);
        // Zero is taken to mean no position. latLng may already hold a latitude when the longitude
        // check aborts.
        if (this.latLng.latitude == 0.0d) {
            return;
        }
        this.latLng.longitude = (double) MapUtils.readFloat(data, offset + 12);
        if (this.latLng.longitude == 0.0d) {
            return;
        }
        this.point.copyFrom(this.latLng);
        MapUtils.readUnsignedIntOr(data, offset + 4, 0L);
        this.accuracy = (float) MapUtils.readUnsignedByte(data, offset + 16);
        double rawHeading = (double) MapUtils.readUnsignedByte(data, offset + 17);
        Double.isNaN(rawHeading);
        Double.isNaN(rawHeading);
        // Heading byte 0..255 maps to -PI..PI radians
        this.heading = -((float) Math.toDegrees((rawHeading / 255.0d) * 6.283185307179586d - 3.141592653589793d));
        this.gpsFix = true;
        this.positionValid = true;
    }
}
