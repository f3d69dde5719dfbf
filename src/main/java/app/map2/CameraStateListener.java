package app.map2;

import c.f.d.p.x;

public final class CameraStateListener implements x.e_2 {
    public final MapOverlayController map;

    public CameraStateListener(MapOverlayController map) {
        this.map = map;
    }

    @Override
    public final void a(int state) {
        MapOverlayController map = this.map;
        // Every state is stored for CameraIdleListener, but only state 1 starts a move.
        map.clusterCount = state;
        if (state == 1) {
            map.cameraListener.onCameraMoveStarted();
        }
    }
}
