package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Stand-in for the Mapbox Maps SDK's Projection (the SDK's native renderer can't run here): between
 * ground positions and view pixels, for the map's camera now (target at the focal point, turned by
 * the bearing; tilt is not drawn).
 */
public class Projection {

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double[] point = map.project(location.getLatitude(), location.getLongitude(), camera.zoom);
        double[] center = map.project(camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom);
        double worldSize = map.project(0.0, 180.0, camera.zoom)[0];
        double dx = point[0] - center[0];
        // The nearer copy of the world, so a point just across the antimeridian stays close.
        if (dx > worldSize / 2.0) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2.0) {
            dx += worldSize;
        }
        double dy = point[1] - center[1];
        double radians = Math.toRadians(camera.bearing);
        PointF focal = map.focalPoint(camera.padding);
        return new PointF((float) (focal.x + dx * Math.cos(radians) + dy * Math.sin(radians)),
                (float) (focal.y - dx * Math.sin(radians) + dy * Math.cos(radians)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double[] center = map.project(camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom);
        PointF focal = map.focalPoint(camera.padding);
        double rx = point.x - focal.x;
        double ry = point.y - focal.y;
        double radians = Math.toRadians(camera.bearing);
        double x = center[0] + rx * Math.cos(radians) - ry * Math.sin(radians);
        double y = center[1] + rx * Math.sin(radians) + ry * Math.cos(radians);
        return map.unproject(x, y, camera.zoom);
    }

    /**
     * The ground under the view's corners and the box around them.
     */
    public VisibleRegion getVisibleRegion() {
        float width = map.getView().getWidth();
        float height = map.getView().getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height));
        LatLng nearRight = fromScreenLocation(new PointF(width, height));
        double north = -90.0, south = 90.0, east = -Double.MAX_VALUE, west = Double.MAX_VALUE;
        for (LatLng corner : new LatLng[]{farLeft, farRight, nearLeft, nearRight}) {
            north = Math.max(north, corner.getLatitude());
            south = Math.min(south, corner.getLatitude());
            east = Math.max(east, corner.getLongitude());
            west = Math.min(west, corner.getLongitude());
        }
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(north, east, south, west));
    }
}
