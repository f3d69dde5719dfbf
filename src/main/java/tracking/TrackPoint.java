/*
 * Mutable track point: latitude and longitude in degrees plus an altitude, where EncodedTrack
 * treats an altitude of 0 as missing.
 */
package tracking;

public class TrackPoint {
    public double latitude;
    public double longitude;
    public double altitude;

    public TrackPoint(double aLatitude, double aLongitude, double aAltitude) {
        latitude = aLatitude;
        longitude = aLongitude;
        altitude = aAltitude;
    }
}
