/*
 * Draws the map on a Canvas instead of Mapbox's native renderer: touches become pan, rotate and
 * click calls on the MapboxMap made in the constructor, and each redraw asks that map for its
 * loaded style, camera, projection and UI settings.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Mapbox Maps SDK's MapView (the SDK's native renderer can't run here): a plain
 * View that owns its MapboxMap from the start and draws the style's own layers (lines, filled
 * polygons, icons and text from GeoJSON sources) over a plain background; no tiles are fetched.
 * A finger drags the map, two fingers turn it and a tap is a map click. The drawn frame is kept
 * for the next redraw until the style or camera changes, or memory runs low.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND = Color.rgb(0xEF, 0xE9, 0xE1);
    private static final Pattern RGBA = Pattern.compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)");

    private final MapboxMap mapboxMap;
    private final float density;
    private final GestureDetector gestureDetector;
    private final RotateGestureDetector rotateDetector = new RotateGestureDetector();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap frame;
    private boolean paused;
    private boolean destroyed;
    private boolean rotating;
    private float rotateStartAngle;
    private float rotateLastAngle;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;
        mapboxMap = new MapboxMap(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mapboxMap.click(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!rotating && e2.getPointerCount() == 1) {
                    mapboxMap.panBy(distanceX, distanceY);
                }
                return true;
            }
        });
    }

    /**
     * A bundle written by onSaveInstanceState gives the camera back.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("mapbox_savedState")) {
            double[] camera = savedInstanceState.getDoubleArray("mapbox_cameraPosition");
            if (camera != null && camera.length == 5) {
                mapboxMap.setCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]), camera[2], camera[3], camera[4], null));
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putBoolean("mapbox_savedState", true);
        // The camera is kept as five doubles without padding, where Mapbox's MapView stores a
        // Parcelable CameraPosition and its UI settings as well; onCreate here reads back only
        // this array.
        outState.putDoubleArray("mapbox_cameraPosition", new double[]{
                camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.tilt, camera.bearing});
    }

    public void onStart() {
        redraw();
    }

    /**
     * While paused, map changes don't redraw the view.
     */
    public void onResume() {
        paused = false;
        redraw();
    }

    public void onPause() {
        paused = true;
    }

    /**
     * A finger move still going on ends here.
     */
    public void onStop() {
        mapboxMap.endGesture();
    }

    /**
     * Drops the kept frame; the next draw makes it again.
     */
    public void onLowMemory() {
        // Not recycled: a frame already handed to the display list may still be drawn from.
        frame = null;
    }

    /**
     * The map's listeners and style go; the view draws only its background afterwards.
     */
    public void onDestroy() {
        destroyed = true;
        mapboxMap.onDestroy();
        onLowMemory();
    }

    /**
     * The map is there from the start, so the callback runs at once; not after onDestroy.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (!destroyed) {
            callback.onMapReady(mapboxMap);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    float getDensity() {
        return density;
    }

    /**
     * Runs the action on the main thread once the view has been laid out.
     */
    void whenLaidOut(final Runnable action) {
        post(() -> {
            if (isLaidOut()) {
                action.run();
                return;
            }
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    removeOnLayoutChangeListener(this);
                    action.run();
                }
            });
        });
    }

    void redraw() {
        onLowMemory();
        if (!paused) {
            invalidate();
        }
    }

    Bitmap drawSnapshot() {
        Bitmap snapshot = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        drawMap(new Canvas(snapshot));
        return snapshot;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        redraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (frame == null) {
            frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawMap(new Canvas(frame));
        }
        canvas.drawBitmap(frame, 0, 0, null);
    }

    /**
     * Only drag, two-finger turn and tap are handled; unlike Mapbox's MapView, pinch, double tap,
     * fling and two-finger tilt change neither zoom nor tilt here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) {
            return false;
        }
        int action = event.getActionMasked();
        if (event.getPointerCount() >= 2) {
            float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                rotateStartAngle = angle;
                rotateLastAngle = angle;
            } else if (action == MotionEvent.ACTION_MOVE) {
                rotateDetector.update(turn(angle - rotateStartAngle), turn(angle - rotateLastAngle));
                // A turn of more than 15 degrees tells a rotation from a pinch or a drag.
                if (!rotating && Math.abs(rotateDetector.getDeltaSinceStart()) > 15f) {
                    rotating = true;
                    mapboxMap.rotateBegin(rotateDetector);
                }
                if (rotating) {
                    mapboxMap.rotate(rotateDetector);
                }
                rotateLastAngle = angle;
            } else if (action == MotionEvent.ACTION_POINTER_UP && rotating) {
                rotating = false;
                mapboxMap.rotateEnd(rotateDetector);
            }
        }
        gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (rotating) {
                rotating = false;
                mapboxMap.rotateEnd(rotateDetector);
            }
            mapboxMap.endGesture();
        }
        return true;
    }

    private static float turn(float degrees) {
        while (degrees > 180f) {
            degrees -= 360f;
        }
        while (degrees < -180f) {
            degrees += 360f;
        }
        return degrees;
    }

    // Drawing of the style's layers.

    private void drawMap(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        Style style = mapboxMap.loadedStyle();
        if (style == null) {
            return;
        }
        // Every layer is drawn: visibility, zoom range and filter are not checked, whereas Mapbox
        // skips hidden or out-of-range layers and filtered-out features.
        for (Layer layer : style.getLayers()) {
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                Geometry geometry = feature.geometry();
                if (layer instanceof LineLayer) {
                    drawLines(canvas, layer, geometry);
                } else if (layer instanceof FillLayer && geometry instanceof Polygon) {
                    drawFill(canvas, layer, (Polygon) geometry);
                } else if (layer instanceof SymbolLayer && geometry instanceof Point) {
                    drawSymbol(canvas, style, layer, feature, (Point) geometry);
                }
            }
        }
        CameraPosition camera = mapboxMap.getCameraPosition();
        if (mapboxMap.getUiSettings().isCompassEnabled() && camera.bearing % 360.0 != 0.0) {
            drawCompass(canvas, (float) camera.bearing);
        }
    }

    private void drawLines(Canvas canvas, Layer layer, Geometry geometry) {
        Path path = new Path();
        if (geometry instanceof LineString) {
            addLine(path, ((LineString) geometry).coordinates());
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                addLine(path, line);
            }
        } else {
            return;
        }
        // line-opacity, line-dasharray and line-offset are not read, so lines draw opaque and
        // solid; Mapbox applies them.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color(layer.getProperty("line-color"), Color.BLACK));
        paint.setStrokeWidth(number(layer.getProperty("line-width"), 1f) * density);
        paint.setStrokeCap("round".equals(layer.getProperty("line-cap")) ? Paint.Cap.ROUND
                : "square".equals(layer.getProperty("line-cap")) ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
        paint.setStrokeJoin("round".equals(layer.getProperty("line-join")) ? Paint.Join.ROUND
                : "bevel".equals(layer.getProperty("line-join")) ? Paint.Join.BEVEL : Paint.Join.MITER);
        canvas.drawPath(path, paint);
    }

    private void addLine(Path path, List<Point> points) {
        for (int i = 0; i < points.size(); i++) {
            PointF screen = screen(points.get(i));
            if (i == 0) {
                path.moveTo(screen.x, screen.y);
            } else {
                path.lineTo(screen.x, screen.y);
            }
        }
    }

    private void drawFill(Canvas canvas, Layer layer, Polygon polygon) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        for (List<Point> ring : polygon.coordinates()) {
            addLine(path, ring);
            path.close();
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        int fill = color(layer.getProperty("fill-color"), Color.BLACK);
        float opacity = number(layer.getProperty("fill-opacity"), 1f);
        paint.setColor(fill);
        paint.setAlpha((int) (Color.alpha(fill) * Math.max(0f, Math.min(1f, opacity))));
        canvas.drawPath(path, paint);
    }

    private void drawSymbol(Canvas canvas, Style style, Layer layer, Feature feature, Point point) {
        PointF screen = screen(point);
        Object imageName = layer.getProperty("icon-image");
        Bitmap icon = imageName != null ? style.getImage(String.valueOf(imageName)) : null;
        if (icon != null && !icon.isRecycled()) {
            Object offset = layer.getProperty("icon-offset");
            float offsetX = offset instanceof Float[] ? ((Float[]) offset)[0] * density : 0f;
            float offsetY = offset instanceof Float[] ? ((Float[]) offset)[1] * density : 0f;
            float rotation = number(layer.getProperty("icon-rotate"), 0f);
            // A map-aligned icon turns with the map.
            if ("map".equals(layer.getProperty("icon-rotation-alignment"))) {
                rotation -= (float) mapboxMap.getCameraPosition().bearing;
            }
            // icon-size is not read, so icons draw at their bitmap size; Mapbox scales them by it.
            Matrix matrix = new Matrix();
            matrix.postTranslate(-icon.getWidth() / 2f + offsetX, -icon.getHeight() / 2f + offsetY);
            matrix.postRotate(rotation);
            matrix.postTranslate(screen.x, screen.y);
            paint.reset();
            paint.setFilterBitmap(true);
            paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, number(layer.getProperty("icon-opacity"), 1f)))));
            canvas.drawBitmap(icon, matrix, paint);
        }
        Object text = layer.getProperty("text-field");
        if (text instanceof Expression) {
            Map<String, Object> properties = new HashMap<>();
            if (feature.properties() != null) {
                for (Map.Entry<String, JsonElement> entry : feature.properties().entrySet()) {
                    properties.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
                }
            }
            text = ((Expression) text).evaluate(properties);
        }
        if (text != null && String.valueOf(text).length() > 0) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
            // text-size and text-font are not read: text is always 16 dp in the default face,
            // whereas Mapbox sizes it by text-size, whose default is 16.
            paint.setTextSize(16f * density);
            float halo = number(layer.getProperty("text-halo-width"), 0f) * density;
            if (halo > 0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(halo * 2f);
                paint.setColor(color(layer.getProperty("text-halo-color"), Color.TRANSPARENT));
                canvas.drawText(String.valueOf(text), screen.x, screen.y - (paint.ascent() + paint.descent()) / 2f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(layer.getProperty("text-color"), Color.BLACK));
            canvas.drawText(String.valueOf(text), screen.x, screen.y - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    /**
     * A needle in the top right corner pointing north.
     */
    private void drawCompass(Canvas canvas, float bearing) {
        float radius = 16f * density;
        float centerX = getWidth() - radius * 2f;
        float centerY = radius * 2f;
        canvas.save();
        canvas.rotate(-bearing, centerX, centerY);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, radius, paint);
        Path north = new Path();
        north.moveTo(centerX, centerY - radius * 0.8f);
        north.lineTo(centerX - radius * 0.3f, centerY);
        north.lineTo(centerX + radius * 0.3f, centerY);
        north.close();
        paint.setColor(Color.RED);
        canvas.drawPath(north, paint);
        canvas.restore();
    }

    private PointF screen(Point point) {
        return mapboxMap.getProjection().toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    /**
     * Style colours: "#rrggbb", "#aarrggbb" or "rgba(r, g, b, a)".
     */
    private static int color(Object value, int fallback) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (!(value instanceof String)) {
            return fallback;
        }
        String text = ((String) value).trim();
        Matcher matcher = RGBA.matcher(text);
        if (matcher.matches()) {
            float alpha = matcher.group(4) != null ? Float.parseFloat(matcher.group(4)) : 1f;
            return Color.argb(Math.round(alpha * 255f), Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
