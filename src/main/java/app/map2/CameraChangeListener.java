/*
 * Forwards map rotation gestures to the overlay controller's camera listener. A rotate start is
 * reported once, and each rotate step reads the current bearing from the map and passes it on as a
 * float; the end of a rotation is ignored.
 */
package app.map2;

import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class CameraChangeListener implements MapboxMap.OnRotateListener {
    public final MapOverlayController map;
    public final MapboxMap controller;

    public CameraChangeListener(MapOverlayController map, MapboxMap controller) {
        this.map = map;
        this.controller = controller;
    }

    @Override
    public void onRotateBegin(RotateGestureDetector sdk) {
        map.cameraListener.onRotateBegin();
    }

    @Override
    public void onRotate(RotateGestureDetector sdk) {
        map.cameraListener.onBearingChanged((float) controller.getCameraPosition().bearing);
    }

    @Override
    public void onRotateEnd(RotateGestureDetector sdk) {
    }
}
