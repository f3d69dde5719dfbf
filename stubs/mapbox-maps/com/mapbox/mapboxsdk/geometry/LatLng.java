package com.mapbox.mapboxsdk.geometry;

/**
 * Stand-in for the Mapbox Maps SDK's LatLng (the SDK's native renderer can't run here): a position
 * in degrees.
 */
public class LatLng {

    private double latitude;
    private double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
