package com.mapbox.mapboxsdk.geometry;

/**
 * Stand-in for the Mapbox Maps SDK's LatLngBounds (the SDK's native renderer can't run here): an
 * immutable box given by its north and south latitudes and east and west longitudes.
 */
public class LatLngBounds {

    private final double latitudeNorth;
    private final double latitudeSouth;
    private final double longitudeEast;
    private final double longitudeWest;

    LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        this.latitudeNorth = northLatitude;
        this.longitudeEast = eastLongitude;
        this.latitudeSouth = southLatitude;
        this.longitudeWest = westLongitude;
    }

    /**
     * The box from its four edges; latitudes are clamped to -90..90.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(clampLatitude(latNorth), lonEast, clampLatitude(latSouth), lonWest);
    }

    /**
     * The box of the whole world.
     */
    public static LatLngBounds world() {
        return from(90.0, 180.0, -90.0, -180.0);
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLonWest() {
        return longitudeWest;
    }

    /**
     * A new box grown just enough to hold the point as well; this one is left as it was.
     */
    public LatLngBounds include(LatLng latLng) {
        return from(Math.max(latitudeNorth, latLng.getLatitude()), Math.max(longitudeEast, latLng.getLongitude()),
                Math.min(latitudeSouth, latLng.getLatitude()), Math.min(longitudeWest, latLng.getLongitude()));
    }

    private static double clampLatitude(double latitude) {
        return Math.max(-90.0, Math.min(90.0, latitude));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return latitudeNorth == other.latitudeNorth && latitudeSouth == other.latitudeSouth
                && longitudeEast == other.longitudeEast && longitudeWest == other.longitudeWest;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[]{latitudeNorth, latitudeSouth, longitudeEast, longitudeWest});
    }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }
}
