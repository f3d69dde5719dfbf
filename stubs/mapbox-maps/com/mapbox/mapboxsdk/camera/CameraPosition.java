package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for the Mapbox Maps SDK's CameraPosition (the SDK's native renderer can't run here):
 * where the camera looks, how close, how tilted and turned, and the padding around the view.
 */
public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }
}
