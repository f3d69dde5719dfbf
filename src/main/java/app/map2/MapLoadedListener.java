package app.map2;

import android.os.Handler;
import android.os.Looper;

import c.f.d.p.g0;
import c.f.d.p.x;

public final class MapLoadedListener implements g0.c_2 {
    public final MapOverlayController map;
    public final x camera;

    public MapLoadedListener(MapOverlayController map, x camera) {
        this.map = map;
        this.camera = camera;
    }

    @Override
    public final void a(g0 style) {
        MapOverlayController map = this.map;
        x camera = this.camera;

        camera.b.h(false);
        map.styleManager = style;
        // Controller and style are set before pendingActions are replayed, so replayed tasks find
        // a controller and don't re-queue.
        map.mapController = camera;

        if (map.pendingActions.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Actions are posted rather than run, so they execute on the main thread after this
            // callback returns.
            for (Runnable action : map.pendingActions) {
                handler.post(action);
            }
        }

        MapViewHelper.MapActionCallback callback = map.clickListener;
        if (callback != null) {
            callback.onMapReady();
        }
    }
}
