/*
 * When the map is ready, draws the share dialog's performance entries as a polyline, zooms to the
 * track, and requests a map snapshot. The snapshot result is handed to a RouteMapCallbackAdapter
 * built on the same dialog. The entries, context and map controller are all read from the held
 * PerformanceShareDialog.
 */
package app.dialog;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import app.map2.LatLngPoint;
import app.map2.MapOverlayController;
import app.map2.MapViewHelper;
import app.map2.SnapshotCallback;
import model.parcel.SegmentData;


import java.util.ArrayList;
import java.util.Objects;

public final class PerformanceMapLoadListener implements MapViewHelper.MapActionCallback {
    public final PerformanceShareDialog performanceFragment;

    @Override
    public final void onMapReady() {
        PerformanceShareDialog performanceFragment = this.performanceFragment;
        Objects.requireNonNull(performanceFragment);
        ArrayList<LatLngPoint> arrayList = new ArrayList<>();
        for (SegmentData segmentData : performanceFragment.performanceEntries) {
            // Each LatLngPoint is built from the segment's speed and distance fields, in that
            // order.
            arrayList.add(new LatLngPoint(segmentData.speed, segmentData.distance));
        }
        performanceFragment.mapController.addPolylines(performanceFragment.context, arrayList);
        performanceFragment.mapController.zoomToTrack();
        MapViewHelper mapController = performanceFragment.mapController;
        RouteMapCallbackAdapter callbackAdapter = new RouteMapCallbackAdapter(performanceFragment);
        // Hand the route callback to the native map once the map view is ready
        MapOverlayController mapViewHelper = mapController.map;
        // If the overlay controller or its MapboxMap is null, no snapshot is requested and the
        // adapter is never called.
        if (mapViewHelper != null) {
            MapboxMap map = mapViewHelper.mapController;
            if (map != null) {
                SnapshotCallback snapshotCallback = new SnapshotCallback(callbackAdapter);
                map.snapshot(snapshotCallback);
            }
        }
    }

    public PerformanceMapLoadListener(PerformanceShareDialog performanceFragment) {
        this.performanceFragment = performanceFragment;
    }
}
