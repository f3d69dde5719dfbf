package app.map2;

import c.f.d.p.x;

public final class CameraIdleListener implements x.b_2 {
    public final MapOverlayController map;

    public CameraIdleListener(MapOverlayController map) {
        this.map = map;
    }

    @Override
    public final void d() {
        MapOverlayController map = this.map;
        // Acts only when the last camera state was 1; resetting to 0 stops repeat idle
        // notifications.
        if (map.clusterCount == 1) {
            map.notifyCameraChanged(true);
            map.cameraListener.onCameraIdle();
            map.clusterCount = 0;
        }
    }
}
