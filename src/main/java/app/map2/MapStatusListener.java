package app.map2;

import c.f.d.p.x;

public final class MapStatusListener implements x.c_2 {
    public final MapOverlayController map;

    public MapStatusListener(MapOverlayController map) {
        this.map = map;
    }

    @Override
    public final void c() {
        MapOverlayController map = this.map;
        // Resetting the state to 0 makes CameraIdleListener skip its notification until a move
        // starts again.
        map.clusterCount = 0;
        map.cameraListener.onCameraIdle();
    }
}
