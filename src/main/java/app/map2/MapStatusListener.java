/*
 * When a camera move is cancelled, clears the recorded start reason and reports the camera idle
 * unconditionally, unlike CameraIdleListener, which requires reason 1.
 */
package app.map2;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class MapStatusListener implements MapboxMap.OnCameraMoveCanceledListener {
    public final MapOverlayController map;

    public MapStatusListener(MapOverlayController map) {
        this.map = map;
    }

    @Override
    public final void onCameraMoveCanceled() {
        MapOverlayController map = this.map;
        map.clusterCount = 0;
        map.cameraListener.onCameraIdle();
    }
}
