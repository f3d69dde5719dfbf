package app.map2;

import c.f.a.b.k;
import c.f.d.p.x;

/**
 * Forwards rotation start and bearing changes; the third callback does nothing.
 */
public class CameraChangeListener implements x.n {
    public final MapOverlayController map;
    public final x controller;

    public CameraChangeListener(MapOverlayController map, x controller) {
        this.map = map;
        this.controller = controller;
    }

    @Override
    public void a(k sdk) {
        map.cameraListener.onRotateBegin();
    }

    @Override
    public void b(k sdk) {
        // The bearing is narrowed to float before being passed on as a double.
        map.cameraListener.onBearingChanged((float) controller.a().bearing);
    }

    @Override
    public void c(k sdk) {
    }
}
