/*
 * Mutable latitude and longitude pair; the no-argument form starts at 0, 0, and copyFrom
 * overwrites both values so one instance can be reused.
 */
package app.map2;

public class LatLngPoint {
    public double latitude;
    public double longitude;

    public LatLngPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLngPoint() {
        this.latitude = 0.0D;
        this.longitude = 0.0D;
    }

    public void copyFrom(LatLngPoint point) {
        this.latitude = point.latitude;
        this.longitude = point.longitude;
    }
}
