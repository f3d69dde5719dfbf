/*
 * Moves the position marker and its accuracy circle to a sample. While the map is not ready, it
 * instead puts a fresh copy of itself on the controller's pending list for MapLoadedListener to
 * post later.
 */
package app.map2;

import app.ride.RideSample;

public final class MapReadyTask implements Runnable {
    public final MapOverlayController map;
    public final RideSample marker;

    public MapReadyTask(MapOverlayController map, RideSample marker) {
        this.map = map;
        this.marker = marker;
    }

    @Override
    public final void run() {
        MapOverlayController map = this.map;
        RideSample marker = this.marker;
        if (map.mapController == null) {
            map.pendingActions.add(new MapReadyTask(map, marker));
        } else {
            map.updateMarkerPosition(marker);
            map.updateAccuracyCircle(marker);
        }
    }
}
