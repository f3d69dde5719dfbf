package app.map2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ride.PositionRecord;
import app.ride.RideSample;
import app.ride.RideSnapshot;
import c.f.d.p.a0;
import c.f.d.p.i0;
import c.f.d.p.w;
import c.f.d.p.x;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.NativeMapView;
import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;
import com.mapbox.mapboxsdk.storage.FileSource;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Holds the overlay controller and forwards lifecycle calls to its map view. The lifecycle methods
 * use map without a null check, so they need mapType 1 and must not follow onDestroy.
 */
public class MapViewHelper {
    public MapOverlayController map = null;
    public int[] palette;

    public MapViewHelper(int mapType, Context context, ViewGroup container, MapViewDelegate delegate, MapActionCallback actionCallback) {
        // Fifteen ARGB colours, chosen by colorFor modulo 15.
        palette = new int[15];
        palette[0] = -769226;
        palette[1] = -1499549;
        palette[2] = -10011977;
        palette[3] = -12627531;
        palette[4] = -14575885;
        palette[5] = -16537100;
        palette[6] = -16728876;
        palette[7] = -16738680;
        palette[8] = -11751600;
        palette[9] = -7617718;
        palette[10] = -3285959;
        palette[11] = -5317;
        palette[12] = -16121;
        palette[13] = -26624;
        palette[14] = -43230;

        // Any other mapType leaves map null, so the null-checked methods do nothing.
        if (mapType == 1) {
            map = new MapOverlayController(context, container, delegate, actionCallback);
        }
    }

    public void setMarkerIcon(Context context, RideSample sample) {
        if (map != null) {
            // The colour comes from elapsedTime, so sample must be a RideSnapshot or the cast
            // throws.
            map.addMarker(context, sample, colorFor(((RideSnapshot) sample).elapsedTime));
        }
    }

    public void updateMarker(Context context, RideSample sample, boolean isInitialSetup, boolean isSelected) {
        if (map != null) {
            // The colour comes from the timestamp cut to int, so sample must be a PositionRecord.
            map.addMarkerWithOptions(context, sample, colorFor((int) ((PositionRecord) sample).timestamp), isInitialSetup, isSelected);
        }
    }

    public void addLine(Context context, LatLngPoint start, LatLngPoint end) {
        if (map != null) {
            map.addStartStopMarkers(context, start, end);
        }
    }

    public void addPolylines(Context context, List<LatLngPoint> positions) {
        if (map != null) {
            map.drawTrack(context, positions);
        }
    }

    /**
     * Returns null when there is no overlay controller or the map hasn't loaded yet.
     */
    public ViewportBounds getVisibleBounds() {
        ViewportBounds bounds = null;
        if (map != null) {
            x controller = map.mapController;
            if (controller != null) {
                LatLngBounds visibleRegion = controller.c_4.b().f;
                // The region values are passed in the constructor's west, south, east, north
                // order.
                bounds = new ViewportBounds(
                        visibleRegion.e(),
                        visibleRegion.g(),
                        visibleRegion.d(),
                        visibleRegion.f());
            }
        }
        return bounds;
    }

    /**
     * Takes the absolute value, then the remainder by 15, e.g. -17 becomes 17, which picks
     * palette[2].
     */
    public int colorFor(int index) {
        if (index < 0) {
            index = -index;
        }
        return palette[index % 15];
    }

    /**
     * A fresh start sends the telemetry turnstile event. A bundle flagged by onSaveInstanceState
     * is kept on the map view instead.
     */
    public void onCreate(Bundle bundle) {
        MapOverlayController map = this.map;
        w mapView = map.mapView;
        if (bundle == null) {
            c.f.d.p.h0 telemetry = Mapbox.getTelemetry();
            if (telemetry != null) {
                telemetry.onAppUserTurnstileEvent();
            }
        } else if (bundle.getBoolean("mapbox_savedState")) {
            mapView.s = bundle;
        }
        map.routeBounds = LatLngBounds.i();
        map.markerBounds = LatLngBounds.i();
        w readyView = map.mapView;
        // The init callback runs now if the map view already has its map, otherwise later from the
        // view's ready queue.
        MapInitCallback callback = new MapInitCallback(map);
        x mapboxMap = readyView.f;
        if (mapboxMap == null) {
            // map not ready yet: queue the callback until it is
            readyView.c_4.a.add(callback);
        } else {
            callback.a(mapboxMap);
        }
    }

    /**
     * A second call does nothing, because map is set to null at the end.
     */
    public void onDestroy() {
        MapOverlayController map = this.map;
        if (map != null) {
            // Clearing these first makes MapReadyTask, ZoomTask and addAnnotation queue work
            // instead of touching a map being destroyed.
            map.mapController = null;
            map.styleManager = null;
            w mapView = map.mapView;
            mapView.k = true;
            c.f.d.p.l listeners = mapView.b_4;
            listeners.a.clear();
            listeners.b.clear();
            listeners.c.clear();
            listeners.d.clear();
            listeners.e.clear();
            listeners.f.clear();
            listeners.g.clear();
            listeners.h.clear();
            listeners.i.clear();
            listeners.j.clear();
            listeners.k.clear();
            listeners.l.clear();
            listeners.m.clear();
            listeners.n.clear();
            listeners.o.clear();
            w.e_2 readyCallbacks = mapView.c_4;
            readyCallbacks.a.clear();
            // The ready-callback holder is also removed from each listener list it may have been
            // added to.
            readyCallbacks.this$0.b_4.l.remove(readyCallbacks);
            readyCallbacks.this$0.b_4.h.remove(readyCallbacks);
            readyCallbacks.this$0.b_4.e.remove(readyCallbacks);
            readyCallbacks.this$0.b_4.b.remove(readyCallbacks);
            readyCallbacks.this$0.b_4.c.remove(readyCallbacks);
            readyCallbacks.this$0.b_4.f.remove(readyCallbacks);
            w.d_2 focalPointListener = mapView.d;
            focalPointListener.this$0.b_4.h.remove(focalPointListener);
            c.f.d.p.l0.a_2 compass = mapView.l;
            if (compass != null) {
                compass.b();
            }
            x mapboxMap = mapView.f;
            if (mapboxMap != null) {
                c.f.d.p.g0 style = mapboxMap.l;
                if (style != null) {
                    style.e();
                }
                c.f.d.p.g_2 annotations = mapboxMap.e;
                annotations.a.removeCallbacksAndMessages(null);
                annotations.d.clear();
                annotations.e.clear();
                annotations.f.clear();
                annotations.g.clear();
            }
            a0 nativeMap = mapView.e;
            if (nativeMap != null) {
                ((NativeMapView) nativeMap).l();
                mapView.e = null;
            }
            MapRenderer renderer = mapView.j;
            if (renderer != null) {
                renderer.onDestroy();
            }
            this.map = null;
        }
    }

    public void onRestart() {
        w mapView = map.mapView;
        a0 nativeMap = mapView.e;
        // Refreshes only while both the native map and the map exist and onDestroy has not set the
        // k flag.
        if (nativeMap != null && mapView.f != null && !mapView.k) {
            ((NativeMapView) nativeMap).A();
        }
    }

    public void onPause() {
        MapRenderer renderer = map.mapView.j;
        if (renderer != null) {
            renderer.onPause();
        }
    }

    public void onResume() {
        MapRenderer renderer = map.mapView.j;
        if (renderer != null) {
            renderer.onResume();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        w mapView = map.mapView;
        // Writes state only once the map exists. Otherwise the bundle has no mapbox_savedState
        // flag and onCreate ignores it.
        if (mapView.f != null) {
            bundle.putBoolean("mapbox_savedState", true);
            x mapboxMap = mapView.f;
            i0 camera = mapboxMap.d;
            // A camera position is computed and cached on the first save if none is stored yet.
            if (camera.d == null) {
                camera.d = camera.f();
            }
            bundle.putParcelable("mapbox_cameraPosition", camera.d);
            bundle.putBoolean("mapbox_debugActive", mapboxMap.m);
            c.f.d.p.j0 uiSettings = mapboxMap.b;
            bundle.putBoolean("mapbox_horizontalScrollEnabled", uiSettings.o);
            bundle.putBoolean("mapbox_zoomEnabled", uiSettings.m);
            bundle.putBoolean("mapbox_scrollEnabled", uiSettings.n);
            bundle.putBoolean("mapbox_rotateEnabled", uiSettings.k);
            bundle.putBoolean("mapbox_tiltEnabled", uiSettings.l);
            bundle.putBoolean("mapbox_doubleTapEnabled", uiSettings.p);
            bundle.putBoolean("mapbox_scaleAnimationEnabled", uiSettings.r);
            bundle.putBoolean("mapbox_rotateAnimationEnabled", uiSettings.s);
            bundle.putBoolean("mapbox_flingAnimationEnabled", uiSettings.t);
            bundle.putBoolean("mapbox_increaseRotateThreshold", uiSettings.u);
            bundle.putBoolean("mapbox_disableRotateWhenScaling", uiSettings.v);
            bundle.putBoolean("mapbox_increaseScaleThreshold", uiSettings.w);
            bundle.putBoolean("mapbox_quickZoom", uiSettings.q);
            bundle.putFloat("mapbox_zoomRate", uiSettings.x);
            c.f.d.p.l0.a_2 compass = uiSettings.d;
            // Without a compass this saves false and gravity -1; logo and attribution use the same
            // -1 gravity default.
            bundle.putBoolean("mapbox_compassEnabled", compass != null ? compass.isEnabled() : false);
            bundle.putInt("mapbox_compassGravity",
                    compass != null ? ((FrameLayout.LayoutParams) compass.getLayoutParams()).gravity : -1);
            // Margin arrays are indexed left 0, top 1, right 2, bottom 3.
            bundle.putInt("mapbox_compassMarginLeft", uiSettings.e[0]);
            bundle.putInt("mapbox_compassMarginTop", uiSettings.e[1]);
            bundle.putInt("mapbox_compassMarginBottom", uiSettings.e[3]);
            bundle.putInt("mapbox_compassMarginRight", uiSettings.e[2]);
            bundle.putBoolean("mapbox_compassFade", compass != null ? compass.c : false);
            // The compass image is saved as PNG bytes, or null when there is no compass, image or
            // bitmap.
            byte[] compassBytes = null;
            Drawable compassImage = compass != null ? compass.getCompassImage() : null;
            if (compassImage != null) {
                Bitmap bitmap = c.f.d.f_2.m(compassImage);
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    compassBytes = stream.toByteArray();
                }
            }
            bundle.putByteArray("mapbox_compassImage", compassBytes);
            ImageView logo = uiSettings.h;
            bundle.putInt("mapbox_logoGravity",
                    logo != null ? ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity : -1);
            bundle.putInt("mapbox_logoMarginLeft", uiSettings.i[0]);
            bundle.putInt("mapbox_logoMarginTop", uiSettings.i[1]);
            bundle.putInt("mapbox_logoMarginRight", uiSettings.i[2]);
            bundle.putInt("mapbox_logoMarginBottom", uiSettings.i[3]);
            bundle.putBoolean("mapbox_logoEnabled", logo != null && logo.getVisibility() == View.VISIBLE);
            ImageView attribution = uiSettings.f;
            bundle.putInt("mapbox_attrGravity",
                    attribution != null ? ((FrameLayout.LayoutParams) attribution.getLayoutParams()).gravity : -1);
            bundle.putInt("mapbox_attrMarginLeft", uiSettings.g[0]);
            bundle.putInt("mapbox_attrMarginTop", uiSettings.g[1]);
            bundle.putInt("mapbox_attrMarginRight", uiSettings.g[2]);
            bundle.putInt("mapbox_atrrMarginBottom", uiSettings.g[3]);
            bundle.putBoolean("mapbox_atrrEnabled", attribution != null && attribution.getVisibility() == View.VISIBLE);
            bundle.putBoolean("mapbox_deselectMarkerOnTap", uiSettings.y);
            bundle.putParcelable("mapbox_userFocalPoint", uiSettings.z);
        }
    }

    public void onStart() {
        w mapView = map.mapView;
        // The t flag pairs activation with onStop, so repeated onStart calls activate the file
        // source only once.
        if (!mapView.t) {
            c.f.d.r.b_2.c(mapView.getContext()).a();
            FileSource.b(mapView.getContext()).activate();
            mapView.t = true;
        }
        x mapboxMap = mapView.f;
        if (mapboxMap != null) {
            mapboxMap.j.f = true;
        }
        MapRenderer renderer = mapView.j;
        if (renderer != null) {
            renderer.onStart();
        }
    }

    public void onStop() {
        w mapView = map.mapView;
        w.a_2 attribution = mapView.h;
        if (attribution != null) {
            c.f.d.p.f_2 dialogHolder = attribution.b;
            AlertDialog dialog = dialogHolder.e;
            // Only a dialog that is still showing is dismissed.
            if (dialog != null && dialog.isShowing()) {
                dialogHolder.e.dismiss();
            }
        }
        if (mapView.f != null) {
            mapView.q.d();
            mapView.f.j.f = false;
        }
        MapRenderer renderer = mapView.j;
        if (renderer != null) {
            renderer.onStop();
        }
        // Deactivates only what onStart activated, then clears the flag so the next onStart
        // activates again.
        if (mapView.t) {
            c.f.d.r.b_2.c(mapView.getContext()).b();
            FileSource.b(mapView.getContext()).deactivate();
            mapView.t = false;
        }
    }

    public void moveTo(double lat, double lng) {
        if (map != null) {
            map.moveCameraTo(lat, lng);
        }
    }

    public void setCenterAndZoom(double lat, double lng, double zoom) {
        if (map != null) {
            map.moveCameraToZoom(lat, lng, zoom);
        }
    }

    public void setZoom(double zoom) {
        if (map != null) {
            map.setCameraZoom(zoom);
        }
    }

    /**
     * Same steps as MapReadyTask.run: the update is queued until the map controller exists.
     */
    public void addAnnotation(RideSample sample) {
        MapOverlayController map = this.map;
        if (map != null) {
            if (map.mapController == null) {
                map.pendingActions.add(new MapReadyTask(map, sample));
            } else {
                map.updateMarkerPosition(sample);
                map.updateAccuracyCircle(sample);
            }
        }
    }

    public boolean removeAnnotation(RideSample sample) {
        if (map != null) {
            return map.removeMarker(sample);
        }
        // With no overlay controller, removal reports true.
        return true;
    }

    public void clearMap() {
        if (map != null) {
            // Only calls zoomToTrack; nothing is removed here.
            map.zoomToTrack();
        }
    }

    public interface OfflineCallback {
    }

    public interface MapActionCallback {
        void onMapReady();
    }

    public interface MapCameraListener {
    }

    public interface MapEventListener {
    }

    public interface MapGestureListener {
    }

    public interface MapStyleListener {
    }

    public interface MapViewListener {
    }

    public interface CompassListener {
    }

    public interface MapViewDelegate {
        void onCameraIdle();

        void onCameraChanged(double minLat, double minLon, double maxLat, double maxLon, double zoom, double bearing, boolean isMoving);

        void onCenterChanged(double latitude, double longitude);

        void onCameraMoveStarted();

        void onMapLoaded();

        void onRotateBegin();

        void onStateChanged(int state);

        void onBearingChanged(double bearing);
    }

    public interface CountryLookupListener {
    }
}
