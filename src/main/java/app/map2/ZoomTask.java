/*
 * Applies a minimum zoom preference, not the current zoom, once the map exists; while
 * mapController is null, it queues a fresh copy of itself for MapLoadedListener to post after the
 * style loads.
 */
package app.map2;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class ZoomTask implements Runnable {
    public final MapOverlayController map;
    public final double zoom;

    public ZoomTask(MapOverlayController map, double zoom) {
        this.map = map;
        this.zoom = zoom;
    }

    @Override
    public final void run() {
        MapOverlayController map = this.map;
        double zoom = this.zoom;
        MapboxMap mapController = map.mapController;
        if (mapController == null) {
            map.pendingActions.add(new ZoomTask(map, zoom));
        } else {
            mapController.setMinZoomPreference(zoom);
        }
    }
}
