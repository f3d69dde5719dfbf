package com.mapbox.mapboxsdk.geometry;

/**
 * Stand-in for the Mapbox Maps SDK's VisibleRegion (the SDK's native renderer can't run here): the
 * four corners of the map view on the ground and the box around them.
 */
public class VisibleRegion {

    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng farLeft, LatLng farRight, LatLng nearLeft, LatLng nearRight, LatLngBounds latLngBounds) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.latLngBounds = latLngBounds;
    }
}
