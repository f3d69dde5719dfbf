package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mapbox Maps SDK's MapboxMap (the SDK's native renderer can't run here): the
 * camera of a MapView, its style and its listeners. The camera is a Web Mercator view with 512 px
 * tiles scaled by the screen density: what it shows follows the camera and the view's size.
 * Camera moves made through the API report a move start (REASON_API_ANIMATION) and then idle, as
 * the SDK's moveCamera does; moves made with the fingers report REASON_API_GESTURE and go idle
 * when the fingers lift.
 */
public final class MapboxMap {

    private static final double TILE_SIZE = 512.0;
    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapView view;
    private final Projection projection;
    private final UiSettings uiSettings;
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveCanceledListener> moveCanceledListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnRotateListener> rotateListeners = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0.0, 0.0, 0.0, new double[4]);
    private double minZoom = 0.0;
    private double maxZoom = 25.5;
    private Style style;
    private boolean gestureMoving;

    MapboxMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this);
        this.uiSettings = new UiSettings(view::redraw);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves the camera at once. A null target or padding, or a zoom, tilt or bearing of -1, keeps
     * the current value. A finger move in progress is cancelled first.
     */
    public void setCameraPosition(CameraPosition position) {
        if (gestureMoving) {
            gestureMoving = false;
            for (OnCameraMoveCanceledListener listener : new ArrayList<>(moveCanceledListeners)) {
                listener.onCameraMoveCanceled();
            }
        }
        for (OnCameraMoveStartedListener listener : new ArrayList<>(moveStartedListeners)) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        jumpTo(position);
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
            listener.onCameraIdle();
        }
    }

    /**
     * The camera that shows the bounds whole inside the view less the padding (left, top, right,
     * bottom, in pixels), seen with this bearing and tilt; null while the view has no room for it.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        double availableWidth = view.getWidth() - padding[0] - padding[2];
        double availableHeight = view.getHeight() - padding[1] - padding[3];
        if (availableWidth <= 0 || availableHeight <= 0) {
            return null;
        }
        double[][] corners = {
                project(bounds.getLatNorth(), bounds.getLonWest(), 0), project(bounds.getLatNorth(), bounds.getLonEast(), 0),
                project(bounds.getLatSouth(), bounds.getLonWest(), 0), project(bounds.getLatSouth(), bounds.getLonEast(), 0)};
        double radians = Math.toRadians(bearing);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] corner : corners) {
            double x = corner[0] * Math.cos(radians) + corner[1] * Math.sin(radians);
            double y = -corner[0] * Math.sin(radians) + corner[1] * Math.cos(radians);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        double scale = Math.min(maxX > minX ? availableWidth / (maxX - minX) : Double.MAX_VALUE,
                maxY > minY ? availableHeight / (maxY - minY) : Double.MAX_VALUE);
        double zoom = clampZoom(Math.log(scale) / Math.log(2.0));
        double[] north = project(bounds.getLatNorth(), bounds.getLonWest(), zoom);
        double[] south = project(bounds.getLatSouth(), bounds.getLonEast(), zoom);
        // The box centre has to land in the middle of the padded area, not of the whole view.
        PointF focal = focalPoint(cameraPosition.padding);
        double offsetX = padding[0] + availableWidth / 2.0 - focal.x;
        double offsetY = padding[1] + availableHeight / 2.0 - focal.y;
        double centerX = (north[0] + south[0]) / 2.0 - (offsetX * Math.cos(radians) - offsetY * Math.sin(radians));
        double centerY = (north[1] + south[1]) / 2.0 - (offsetX * Math.sin(radians) + offsetY * Math.cos(radians));
        return new CameraPosition(unproject(centerX, centerY, zoom), zoom, tilt, bearing, null);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The camera is zoomed in at once if it is further out.
     */
    public void setMinZoomPreference(double minZoom) {
        this.minZoom = Math.max(0.0, Math.min(maxZoom, minZoom));
        if (cameraPosition.zoom < this.minZoom) {
            jumpTo(new CameraPosition(null, this.minZoom, -1, -1, null));
        }
    }

    /**
     * The style loads once the view has been laid out (no tiles are fetched); a style set again
     * before that replaces it and only the last one's callback runs.
     */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        if (style != null) {
            style.setLoaded(false);
        }
        final Style newStyle = new Style(builder.getUri(), view::redraw);
        style = newStyle;
        view.whenLaidOut(() -> {
            if (style != newStyle || view.isDestroyed()) {
                return;
            }
            newStyle.setLoaded(true);
            view.redraw();
            if (callback != null) {
                callback.onStyleLoaded(newStyle);
            }
        });
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListeners.add(listener);
    }

    public void addOnCameraMoveCancelListener(OnCameraMoveCanceledListener listener) {
        moveCanceledListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    /**
     * The map as it is drawn now, in a bitmap of the view's size, handed over once the view has
     * been laid out.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        view.whenLaidOut(() -> callback.onSnapshotReady(view.drawSnapshot()));
    }

    Style loadedStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    void onDestroy() {
        mapClickListeners.clear();
        moveStartedListeners.clear();
        moveCanceledListeners.clear();
        idleListeners.clear();
        rotateListeners.clear();
        if (style != null) {
            style.setLoaded(false);
            style = null;
        }
    }

    // Touch gestures, fed by MapView.

    boolean click(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(latLng)) {
                return true;
            }
        }
        return false;
    }

    void panBy(float distanceX, float distanceY) {
        startGesture();
        PointF focal = focalPoint(cameraPosition.padding);
        LatLng target = projection.fromScreenLocation(new PointF(focal.x + distanceX, focal.y + distanceY));
        jumpTo(new CameraPosition(target, -1, -1, -1, null));
    }

    void rotateBegin(RotateGestureDetector detector) {
        startGesture();
        for (OnRotateListener listener : new ArrayList<>(rotateListeners)) {
            listener.onRotateBegin(detector);
        }
    }

    /**
     * Fingers turning clockwise turn the map clockwise, which lowers the bearing.
     */
    void rotate(RotateGestureDetector detector) {
        double bearing = (cameraPosition.bearing - detector.getDeltaSinceLast()) % 360.0;
        jumpTo(new CameraPosition(null, -1, -1, bearing < 0 ? bearing + 360.0 : bearing, null));
        for (OnRotateListener listener : new ArrayList<>(rotateListeners)) {
            listener.onRotate(detector);
        }
    }

    void rotateEnd(RotateGestureDetector detector) {
        for (OnRotateListener listener : new ArrayList<>(rotateListeners)) {
            listener.onRotateEnd(detector);
        }
    }

    void endGesture() {
        if (gestureMoving) {
            gestureMoving = false;
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
                listener.onCameraIdle();
            }
        }
    }

    private void startGesture() {
        if (!gestureMoving) {
            gestureMoving = true;
            for (OnCameraMoveStartedListener listener : new ArrayList<>(moveStartedListeners)) {
                listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE);
            }
        }
    }

    private void jumpTo(CameraPosition position) {
        CameraPosition current = cameraPosition;
        LatLng target = position.target != null ? position.target : current.target;
        double longitude = target.getLongitude();
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        cameraPosition = new CameraPosition(
                new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, target.getLatitude())), longitude),
                position.zoom != -1 ? clampZoom(position.zoom) : current.zoom,
                position.tilt != -1 ? Math.max(0.0, Math.min(60.0, position.tilt)) : current.tilt,
                position.bearing != -1 ? position.bearing : current.bearing,
                position.padding != null ? position.padding : current.padding);
        view.redraw();
    }

    private double clampZoom(double zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    // Web Mercator, in screen pixels at the given zoom.

    double[] project(double latitude, double longitude, double zoom) {
        double worldSize = TILE_SIZE * view.getDensity() * Math.pow(2.0, zoom);
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        double x = (longitude + 180.0) / 360.0 * worldSize;
        double y = (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    LatLng unproject(double x, double y, double zoom) {
        double worldSize = TILE_SIZE * view.getDensity() * Math.pow(2.0, zoom);
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    /**
     * The view point the camera target shows at: the middle of the view less the camera padding
     * (left, top, right, bottom).
     */
    PointF focalPoint(double[] padding) {
        double left = padding != null && padding.length == 4 ? padding[0] : 0.0;
        double top = padding != null && padding.length == 4 ? padding[1] : 0.0;
        double right = padding != null && padding.length == 4 ? padding[2] : 0.0;
        double bottom = padding != null && padding.length == 4 ? padding[3] : 0.0;
        return new PointF((float) (left + (view.getWidth() - left - right) / 2.0),
                (float) (top + (view.getHeight() - top - bottom) / 2.0));
    }

    MapView getView() {
        return view;
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnRotateListener {
        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
