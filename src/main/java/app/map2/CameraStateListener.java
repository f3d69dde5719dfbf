/*
 * Records the reason for each camera move start in the controller's shared clusterCount, which
 * CameraIdleListener and MapStatusListener read and reset; only reason 1 is forwarded as a move
 * start.
 */
package app.map2;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraStateListener implements MapboxMap.OnCameraMoveStartedListener {
    public final MapOverlayController map;

    public CameraStateListener(MapOverlayController map) {
        this.map = map;
    }

    @Override
    public final void onCameraMoveStarted(int state) {
        MapOverlayController map = this.map;
        map.clusterCount = state;
        if (state == 1) {
            map.cameraListener.onCameraMoveStarted();
        }
    }
}
