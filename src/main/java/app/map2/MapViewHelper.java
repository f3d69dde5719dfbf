/*
 * Front end for the map screen. It owns a MapOverlayController, created only for map type 1, and
 * passes marker, track, camera and lifecycle calls through to it. Most drawing and camera calls do
 * nothing when there is no controller, while the lifecycle methods other than onDestroy use it
 * unchecked. Marker colours are picked by a numeric key from a fixed palette of 15 entries.
 * Several empty interfaces here serve only as types that callbacks in this package cast to
 * concrete classes.
 */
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
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MapViewHelper {
    /**
     * Null when mapType is not 1, and again after onDestroy.
     */
    public MapOverlayController map = null;
    /**
     * Read only through colorFor, whose modulus assumes exactly 15 entries.
     */
    public int[] palette;

    public MapViewHelper(int mapType, Context context, ViewGroup container, MapViewDelegate delegate, MapActionCallback actionCallback) {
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

        if (mapType == 1) {
            map = new MapOverlayController(context, container, delegate, actionCallback);
        }
    }

    public void setMarkerIcon(Context context, RideSample sample) {
        if (map != null) {
            // The colour comes from code, so sample must be a RideSnapshot or the cast
            // throws.
            map.addMarker(context, sample, colorFor(((RideSnapshot) sample).code));
        }
    }

    /**
     * The colour key is the record's timestamp cast to int, so sample must be a PositionRecord;
     * isInitialSetup and isSelected pass through unchanged.
     */
    public void updateMarker(Context context, RideSample sample, boolean isInitialSetup, boolean isSelected) {
        if (map != null) {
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
     * Returns null until the map controller exists; the visible region's edges are passed in west,
     * south, east, north order to match the ViewportBounds constructor.
     */
    public ViewportBounds getVisibleBounds() {
        ViewportBounds bounds = null;
        if (map != null) {
            MapboxMap controller = map.mapController;
            if (controller != null) {
                LatLngBounds visibleRegion = controller.getProjection().getVisibleRegion().latLngBounds;
                bounds = new ViewportBounds(
                        visibleRegion.getLonWest(),
                        visibleRegion.getLatSouth(),
                        visibleRegion.getLonEast(),
                        visibleRegion.getLatNorth());
            }
        }
        return bounds;
    }

    /**
     * Maps any int to a palette entry by negating negatives, then taking the value mod 15; for
     * example, -17 becomes 17, and 17 % 15 = 2 selects palette[2].
     */
    public int colorFor(int index) {
        if (index < 0) {
            index = -index;
        }
        return palette[index % 15];
    }

    /**
     * Needs a controller. The MapView gets onCreate before getMapAsync, both bounds start as the
     * whole world, and MapReadyListener receives the map when it is ready.
     */
    public void onCreate(Bundle bundle) {
        MapOverlayController map = this.map;
        MapView mapView = map.mapView;
        mapView.onCreate(bundle);
        map.trackBounds = LatLngBounds.world();
        map.markerBounds = LatLngBounds.world();
        MapView readyView = map.mapView;
        MapReadyListener callback = new MapReadyListener(map);
        readyView.getMapAsync(callback);
    }

    /**
     * Clearing mapController and styleManager first means any queued action run later finds no
     * map; after map is dropped, the guarded methods become no-ops.
     */
    public void onDestroy() {
        MapOverlayController map = this.map;
        if (map != null) {
            map.mapController = null;
            map.styleManager = null;
            MapView mapView = map.mapView;
            mapView.onDestroy();
            this.map = null;
        }
    }

    /**
     * This and the following lifecycle forwarders dereference map directly, so call them only
     * between construction with map type 1 and onDestroy.
     */
    public void onLowMemory() {
        map.mapView.onLowMemory();
    }

    public void onPause() {
        map.mapView.onPause();
    }

    public void onResume() {
        map.mapView.onResume();
    }

    public void onSaveInstanceState(Bundle bundle) {
        map.mapView.onSaveInstanceState(bundle);
    }

    public void onStart() {
        map.mapView.onStart();
    }

    public void onStop() {
        map.mapView.onStop();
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
     * Same logic as MapReadyTask.run: it applies the sample now if the map is ready, or queues a
     * MapReadyTask to be posted once the style loads.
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

    public boolean updateSelfMarker(RideSample sample) {
        if (map != null) {
            return map.updateSelfMarker(sample);
        }
        // With no overlay controller, the update reports true.
        return true;
    }

    public void zoomToTrack() {
        if (map != null) {
            map.zoomToTrack();
        }
    }

    /**
     * Receives the tile count and byte size of completed offline regions from
     * OfflineRegionsCallback.
     */
    public interface OfflineCallback {
        void onTileCount(long tiles, long bytes);
    }

    public interface MapActionCallback {
        void onMapReady();
    }

    /**
     * Empty types used as cast sources: SnapshotCallback casts MapCameraListener to
     * RouteMapCallbackAdapter, so only that implementation works there.
     */
    public interface MapCameraListener {
    }

    public interface MapEventListener {
    }

    public interface MapGestureListener extends MapboxManager.RegionDownloadListener {
    }

    public interface MapStyleListener {
    }

    public interface MapViewListener extends MapboxManager.RegionCheckListener {
    }

    public interface CompassListener {
    }

    /**
     * Camera and map callbacks handed to the overlay controller at construction; onCameraChanged
     * carries the latitude and longitude range plus zoom, bearing and whether the camera is still
     * moving.
     */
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

    /**
     * CountryLookupCallback casts this to GeocodeCallback, so only that implementation can be
     * passed in.
     */
    public interface CountryLookupListener {
    }

    /**
     * Asks the map view to redraw, so markers just added show at once. Call it on the main thread;
     * does nothing before the map view exists.
     */
    public void updateMapFromMainThread() {
        if (map != null && map.mapView != null) {
            map.mapView.invalidate();
        }
    }
}
