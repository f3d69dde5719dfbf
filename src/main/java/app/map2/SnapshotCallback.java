/*
 * Finishes the share flow when the map snapshot is ready. It cancels anything pending on the
 * dialog's handler, dismisses the progress dialog, stores and uploads the bitmap, then shuts down
 * and drops the dialog's map.
 */
package app.map2;

import android.graphics.Bitmap;
import android.os.Handler;

import app.dialog.PerformanceShareDialog;
import app.dialog.RouteMapCallbackAdapter;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class SnapshotCallback implements MapboxMap.SnapshotReadyCallback {
    public final MapViewHelper.MapCameraListener host;

    public SnapshotCallback(MapViewHelper.MapCameraListener host) {
        this.host = host;
    }

    @Override
    public final void onSnapshotReady(Bitmap bitmap) {
        // host must be a RouteMapCallbackAdapter, or this cast throws.
        PerformanceShareDialog dialog = ((RouteMapCallbackAdapter) this.host).shareDialog;
        Handler handler = dialog.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            dialog.handler = null;
        }
        dialog.dismissProgressDialog();
        dialog.mapBitmap = bitmap;
        dialog.uploadMap();
        // Pause, stop and destroy follow the usual teardown order, and nulling the reference
        // afterwards keeps the destroyed map from being used again.
        dialog.mapController.onPause();
        dialog.mapController.onStop();
        dialog.mapController.onDestroy();
        dialog.mapController = null;
    }
}
