/*
 * Reports camera idle to the overlay controller, but only after a move that CameraStateListener
 * recorded with reason 1.
 */
package app.map2;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraIdleListener implements MapboxMap.OnCameraIdleListener {
    public final MapOverlayController map;

    public CameraIdleListener(MapOverlayController map) {
        this.map = map;
    }

    @Override
    public final void onCameraIdle() {
        MapOverlayController map = this.map;
        // Resetting to 0 afterwards means later idle events are not forwarded until another
        // reason-1 move starts.
        if (map.clusterCount == 1) {
            map.notifyCameraChanged(true);
            map.cameraListener.onCameraIdle();
            map.clusterCount = 0;
        }
    }
}
