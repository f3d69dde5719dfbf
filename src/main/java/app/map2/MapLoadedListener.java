/*
 * Finishes map setup once the style has loaded: it disables the compass, stores the style and map
 * on the overlay controller, replays queued actions and tells the action callback that the map is
 * ready.
 */
package app.map2;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class MapLoadedListener implements Style.OnStyleLoaded {
    public final MapOverlayController map;
    public final MapboxMap camera;

    public MapLoadedListener(MapOverlayController map, MapboxMap camera) {
        this.map = map;
        this.camera = camera;
    }

    @Override
    public final void onStyleLoaded(Style style) {
        MapOverlayController map = this.map;
        MapboxMap camera = this.camera;

        camera.getUiSettings().setCompassEnabled(false);
        map.styleManager = style;
        // Once mapController is set, later MapReadyTask and ZoomTask runs apply at once instead of
        // queuing again.
        map.mapController = camera;

        if (map.pendingActions.size() > 0) {
            // Queued actions are posted to the main looper, so they run after this callback
            // returns rather than inside it.
            Handler handler = new Handler(Looper.getMainLooper());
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
