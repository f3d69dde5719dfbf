/*
 * Draws and maintains a map's overlays: tinted markers, a self-position marker with an accuracy
 * circle, clustered friend points, text labels, a popup bitmap, a recorded track and a fetched
 * route. It also moves the camera. Each overlay is a GeoJSON source plus a symbol, fill or line
 * layer on styleManager, named by a string id such as marker-<n>-source, so repeating a call with
 * the same id moves the existing source instead of adding another. While mapController is null,
 * most public methods put a lambda of themselves, with the same arguments, in pendingActions and
 * return. markerCount and accuracyCount number markers and circles, and the numbers are written
 * back into each RideSample for later updates and removals. markerBounds, trackBounds and
 * selfLocation feed the camera-fitting methods, which report the resulting view through
 * cameraListener.
 */
package app.map2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import app.ride.RideSample;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Controller for map overlay operations like markers, routes, and tracks.
 */
public class MapOverlayController {

    /**
     * This class never assigns this field. While it is null, most public methods queue themselves
     * instead of touching the map.
     */
    public MapboxMap mapController;
    /**
     * Holds every source, layer and image created here. It is used without a null check, so it
     * must be available whenever mapController is set.
     */
    public Style styleManager;
    public MapView mapView;
    /**
     * Receives the camera target and the visible edges from notifyCameraChanged. A null value
     * simply turns that reporting off.
     */
    public MapViewHelper.MapViewDelegate cameraListener;
    public MapViewHelper.MapActionCallback clickListener;

    // Counters for unique IDs
    public int markerCount = 0;
    /**
     * Next number for accuracy circles, counted apart from markerCount. Circle n uses the ids
     * accuracy-n-source and accuracy-n-layer.
     */
    public int accuracyCount = 0;

    // Bounds for fitting map to all markers
    public LatLngBounds markerBounds;
    /**
     * Set only by drawTrack and read by zoomToTrack.
     */
    public LatLngBounds trackBounds;
    /**
     * Pixel box of a marker icon around its point. It is built once from the first marker or
     * cluster bitmap, and showPopup uses its bottom edge to place popups.
     */
    public Rect markerRect;
    /**
     * Pixel box of the current popup relative to popupLocation. clearPopup sets it to null.
     */
    public Rect popupRect;
    public LatLng popupLocation;
    /**
     * Known only after addSelfMarker; until then updateSelfMarker returns false and fitBounds
     * ignores the self position.
     */
    public LatLng selfLocation;

    // Point lists for markers and clustering
    public ArrayList<LatLng> markerPoints = new ArrayList<>();
    /**
     * The cluster source is rebuilt from the whole clusterFeatures list on every addClusterMarker
     * call.
     */
    public ArrayList<LatLng> clusterPoints = new ArrayList<>();
    public ArrayList<Feature> clusterFeatures = new ArrayList<>();
    public int clusterCount = 0;

    /**
     * Icon offset for viewport-aligned markers: the negated pixel half-height divided by
     * displayDensity, or 0 when the first marker had an accuracy circle.
     */
    public float markerYOffset = 0.0f;
    /**
     * Divisor that turns pixel offsets measured on bitmaps into the offsets given to icon layers.
     */
    public float displayDensity;
    /**
     * Share of the larger view side used as camera padding by every fit in this class.
     */
    public float fitPaddingFactor = 0.1f;

    /**
     * Filled by the queuing branch of most methods, in call order; this class only adds to it.
     */
    public ArrayList<Runnable> pendingActions = new ArrayList<>();

    /**
     * Creates an overlay controller with the given context and parent view.
     */
    public MapOverlayController(Context context, ViewGroup parent, 
            MapViewHelper.MapViewDelegate cameraListener,
            MapViewHelper.MapActionCallback clickListener) {
        
        // Read once here, so a later density change is not seen.
        this.displayDensity = context.getResources().getDisplayMetrics().density;
        this.cameraListener = cameraListener;
        this.clickListener = clickListener;
        
        // Create map view and add to parent
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        
        mapView = new MapView(context);
        mapView.setLayoutParams(params);
        // The map view fills the parent, and index 0 places it below the parent's existing
        // children in drawing order.
        parent.addView(mapView, 0);
    }

    /**
     * Adds a marker at the specified location.
     */
    public void addMarker(Context context, final RideSample sample, final int color) {
        // Until mapController is set, the call is stored with its arguments and nothing is drawn.
        if (mapController == null) {
            pendingActions.add(() -> addMarker(context, sample, color));
            return;
        }
        
        // A plain marker uses the standard pin bitmap, has no accuracy circle and aligns to the
        // viewport.
        addMarkerWithOptions(context, sample, color, false, false);
    }

    /**
     * Updates the heading marker orientation.
     */
    public void setMarkerRotation(int markerIndex, float rotation) {
        if (mapController == null) {
            pendingActions.add(() -> setMarkerRotation(markerIndex, rotation));
        } else {
            // The layer is found by the marker-<index>-layer id that addMarkerWithOptions gives
            // each marker, so unknown or removed indices change nothing.
            SymbolLayer markerLayer = (SymbolLayer) styleManager.getLayer("marker-" + markerIndex + "-layer");
            if (markerLayer != null) {
                // The icon is turned by the negated value: a rotation of 90 sets iconRotate to
                // -90.
                Float negRotation = -rotation;
                markerLayer.setProperties(PropertyFactory.iconRotate(negRotation));
            }
        }
    }

    /**
     * Adds a marker with the given accuracy indicator.
     */
    public void addMarkerWithOptions(Context context, final RideSample sample, 
            final int color, boolean showAccuracy, boolean showHeadingIndicator) {
        
        if (mapController == null) {
            pendingActions.add(() -> addMarkerWithOptions(context, sample, color, showAccuracy, showHeadingIndicator));
            return;
        }

        // The point is appended before markerCount advances. updateMarkerPosition and removeMarker
        // later index markerPoints with the sample's trackIndex.
        markerPoints.add(new LatLng(sample.point.latitude, sample.point.longitude));
        
        if (showAccuracy) {
            // The circle takes its own number from accuracyCount, which is stored in
            // sample.sequence and is independent of markerCount.
            addAccuracyCircle(styleManager, sample);
        }
        
        // Load marker bitmap
        String bitmapId = "marker-" + markerCount + "-bitmap";
        // The counter makes this id new on each call, so each marker normally gets its own tinted
        // copy of the bitmap.
        if (styleManager.getImage(bitmapId) == null) {
            Bitmap originalBitmap;
            if (showHeadingIndicator) {
                originalBitmap = BitmapUtils.getBitmapFromDrawableRes(context, R.drawable.ic_friend_orientation);
            } else {
                // API 21 and later load the ic_map_marker_v21 drawable; older versions load
                // ic_map_marker.
                originalBitmap = BitmapUtils.getBitmapFromDrawableRes(context,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 
                                R.drawable.ic_map_marker_v21 : R.drawable.ic_map_marker);
            }
            
            Paint paint = new Paint();
            // The bitmap is drawn onto itself through an SRC_IN color filter, which gives every
            // non-transparent pixel the requested color while keeping its alpha. The icon is
            // tinted in place.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            Canvas canvas = new Canvas(originalBitmap);
            canvas.drawBitmap(originalBitmap, 0, 0, paint);

            styleManager.addImage(bitmapId, originalBitmap, false);
            
            // Only the first marker bitmap sets markerRect, and the first call decides its shape
            // for all later popups.
            if (markerRect == null) {
                int halfWidth = originalBitmap.getWidth() / 2;
                int halfHeight = originalBitmap.getHeight() / 2;
                markerRect = new Rect(-halfWidth, -halfHeight, halfWidth, halfHeight);
                
                // Without an accuracy circle, the rect and icon move up by half the height so the
                // bitmap's bottom edge sits on the point. For a 96 px tall bitmap at density 3,
                // the rect spans -96 to 0 and markerYOffset is -16.
                if (!showAccuracy) {
                    markerRect.offset(0, -halfHeight);
                    markerYOffset = (float) -halfHeight / displayDensity;
                }
            }
        }

        // Add marker source
        String sourceId = "marker-" + markerCount + "-source";
        // An existing source with this id is moved, so no second source is added under the same
        // id.
        final GeoJsonSource markerSource = (GeoJsonSource) styleManager.getSource(sourceId);
        if (markerSource == null) {
            styleManager.addSource(new GeoJsonSource(sourceId, 
                    Point.fromLngLat(sample.point.longitude, sample.point.latitude)));
        } else {
            markerSource.setGeoJson(Point.fromLngLat(sample.point.longitude, sample.point.latitude));
        }

        // Add marker layer
        String layerId = "marker-" + markerCount + "-layer";
        if (styleManager.getLayer(layerId) == null) {
            // With an accuracy circle, the icon rotates with the map and is centered on the point.
            // Otherwise it stays aligned to the screen and is shifted by markerYOffset.
            if (showAccuracy) {
                // Map-aligned marker with accuracy circle
                SymbolLayer orientationLayer = new SymbolLayer(layerId, sourceId);
                orientationLayer.setProperties(
                        PropertyFactory.iconImage(bitmapId),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.iconRotationAlignment("map")
                );
                styleManager.addLayer(orientationLayer);
            } else {
                // Regular marker
                SymbolLayer markerLayer = new SymbolLayer(layerId, sourceId);
                markerLayer.setProperties(
                        PropertyFactory.iconImage(bitmapId),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.iconRotationAlignment("viewport"),
                        PropertyFactory.iconOffset(new Float[]{0.0f, markerYOffset})
                );
                styleManager.addLayer(markerLayer);
            }
        }

        // Update bounds
        if (markerBounds.equals(LatLngBounds.world())) {
            // World bounds mean that no marker has been placed yet, and markerBounds must be
            // non-null before the first call. The first point replaces the world bounds with a
            // zero-size box at that point, and later points widen the box.
            markerBounds = LatLngBounds.from(
                    sample.point.latitude, sample.point.longitude,
                    sample.point.latitude, sample.point.longitude);
        } else {
            markerBounds = markerBounds.include(new LatLng(sample.point.latitude, sample.point.longitude));
        }

        // A heading of exactly 0 is skipped. The rotation reaches this marker's layer because
        // markerCount has not advanced yet.
        if (showHeadingIndicator && sample.heading != 0) {
            setMarkerRotation(markerCount, sample.heading);
        }
        
        // The number is stored in trackIndex for later updates and removal. The counter then moves
        // on, so numbers are never reused, even after removeMarker.
        sample.trackIndex = markerCount;
        markerCount++;
    }

    /**
     * Places one start icon and one stop icon under fixed ids, so later calls move the same two
     * markers. Each bitmap is tinted from a color resource in the same way as regular markers.
     * Neither marker touches markerBounds, markerCount or markerPoints.
     */
    public void addStartStopMarkers(Context context, LatLngPoint startPoint, LatLngPoint stopPoint) {
        if (mapController == null) {
            pendingActions.add(() -> addStartStopMarkers(context, startPoint, stopPoint));
            return;
        }

        // Start Marker
        String bitmapId = "start-bitmap";
        if (styleManager.getImage(bitmapId) == null) {
            Bitmap originalBitmap = BitmapUtils.getBitmapFromDrawableRes(context, R.drawable.ic_start);
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.map_start), PorterDuff.Mode.SRC_IN));
            Canvas canvas = new Canvas(originalBitmap);
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
            styleManager.addImage(bitmapId, originalBitmap, false);
        }
        GeoJsonSource startSource = (GeoJsonSource) styleManager.getSource("start-source");
        if (startSource == null) {
            styleManager.addSource(new GeoJsonSource("start-source", Point.fromLngLat(startPoint.longitude, startPoint.latitude)));
        } else {
            startSource.setGeoJson(Point.fromLngLat(startPoint.longitude, startPoint.latitude));
        }
        String layerId = "start-layer";
        if (styleManager.getLayer(layerId) == null) {
            // No icon offset is set, so the bitmap's center sits on the point.
            SymbolLayer markerLayer = new SymbolLayer(layerId, "start-source");
            markerLayer.setProperties(PropertyFactory.iconImage(bitmapId), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true));
            styleManager.addLayer(markerLayer);
        }

        // Stop Marker
        bitmapId = "stop-bitmap";
        if (styleManager.getImage(bitmapId) == null) {
            Bitmap originalBitmap = BitmapUtils.getBitmapFromDrawableRes(context, R.drawable.ic_end);
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.map_end), PorterDuff.Mode.SRC_IN));
            Canvas canvas = new Canvas(originalBitmap);
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
            styleManager.addImage(bitmapId, originalBitmap, false);
        }
        GeoJsonSource stopSource = (GeoJsonSource) styleManager.getSource("stop-source");
        if (stopSource == null) {
            styleManager.addSource(new GeoJsonSource("stop-source", Point.fromLngLat(stopPoint.longitude, stopPoint.latitude)));
        } else {
            stopSource.setGeoJson(Point.fromLngLat(stopPoint.longitude, stopPoint.latitude));
        }
        layerId = "stop-layer";
        if (styleManager.getLayer(layerId) == null) {
            SymbolLayer markerLayer = new SymbolLayer(layerId, "stop-source");
            markerLayer.setProperties(PropertyFactory.iconImage(bitmapId), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true));
            styleManager.addLayer(markerLayer);
        }
    }

    /**
     * Updates the self-position marker.
     */
    public boolean updateSelfMarker(final RideSample sample) {
        // Returns false both when the call is queued and when addSelfMarker has not run. Only a
        // true result means the marker and its circle were moved.
        if (mapController == null) {
            pendingActions.add(() -> updateSelfMarker(sample));
            return false;
        }

        if (selfLocation == null) {
            return false;
        }

        // selfLocation is changed in place, so fitBounds sees the latest position.
        selfLocation.setLatitude(sample.point.latitude);
        selfLocation.setLongitude(sample.point.longitude);
        
        // The circle is looked up by sample.sequence, so this sample must carry the number
        // assigned when the self marker's circle was created.
        updateAccuracyCircle(sample);
        
        GeoJsonSource markerSource = (GeoJsonSource) styleManager.getSource("selfmarker-source");
        if (markerSource != null) {
            markerSource.setGeoJson(Point.fromLngLat(sample.point.longitude, sample.point.latitude));
        }
        
        return true;
    }

    /**
     * Adds a cluster marker for friend locations.
     */
    public void addClusterMarker(Context context, final RideSample sample) {
        if (mapController == null) {
            pendingActions.add(() -> addClusterMarker(context, sample));
            return;
        }

        // Each point is kept both as a LatLng and as a GeoJSON feature. The full feature list is
        // handed to the source on each call, so the source holds every cluster point added so far.
        clusterPoints.add(new LatLng(sample.point.latitude, sample.point.longitude));
        clusterFeatures.add(Feature.fromGeometry(Point.fromLngLat(sample.point.longitude, sample.point.latitude)));

        // Check if cluster bitmap exists
        if (styleManager.getImage("cluster-bitmap") == null) {
            int markerResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 
                    R.drawable.ic_map_marker_v21 : R.drawable.ic_map_marker;
            Bitmap originalBitmap = BitmapUtils.getBitmapFromDrawableRes(context, markerResId);
            
            Paint paint = new Paint();
            // All cluster points share one bitmap, tinted with a fixed ARGB color.
            paint.setColorFilter(new PorterDuffColorFilter(0xFFF44336, PorterDuff.Mode.SRC_IN));
            Canvas canvas = new Canvas(originalBitmap);
            canvas.drawBitmap(originalBitmap, 0, 0, paint);
            
            styleManager.addImage("cluster-bitmap", originalBitmap, false);
            
            // If no marker has set markerRect yet, the cluster bitmap sets it, without the upward
            // shift that plain markers use.
            if (markerRect == null) {
                int halfWidth = originalBitmap.getWidth() / 2;
                int halfHeight = originalBitmap.getHeight() / 2;
                markerRect = new Rect(-halfWidth, -halfHeight, halfWidth, halfHeight);
            }
        }

        // Add cluster source
        final GeoJsonSource clusterSource = (GeoJsonSource) styleManager.getSource("cluster-source");
        if (clusterSource == null) {
            // With clustering on, nearby points within the radius of 20 merge into one feature
            // that carries a point_count property. These options apply only when the source is
            // first created.
            GeoJsonOptions props = new GeoJsonOptions();
            props.put("cluster", Boolean.TRUE);
            props.put("clusterRadius", 20);
            
            styleManager.addSource(new GeoJsonSource("cluster-source", 
                    FeatureCollection.fromFeatures(clusterFeatures), props));
        } else {
            clusterSource.setGeoJson(FeatureCollection.fromFeatures(clusterFeatures));
        }

        // Add cluster layer
        if (styleManager.getLayer("marker-cluster-layer") == null) {
            SymbolLayer clusterLayer = new SymbolLayer("marker-cluster-layer", "cluster-source");
            clusterLayer.setProperties(
                    PropertyFactory.iconImage("cluster-bitmap"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
            );
            styleManager.addLayer(clusterLayer);
        }

        // Add cluster count label
        if (styleManager.getLayer("marker-clustercount-layer") == null) {
            // A second layer on the same source draws each cluster's point_count as white text
            // with a black halo over the cluster icon.
            SymbolLayer countLayer = new SymbolLayer("marker-clustercount-layer", "cluster-source");
            countLayer.setProperties(
                    PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
                    PropertyFactory.textIgnorePlacement(Boolean.TRUE),
                    PropertyFactory.textAllowOverlap(Boolean.TRUE),
                    PropertyFactory.textColor("#FFFFFF"),
                    PropertyFactory.textHaloColor("#000000"),
                    PropertyFactory.textHaloWidth(1f),
                    PropertyFactory.textHaloBlur(0f)
            );
            styleManager.addLayer(countLayer);
        }

        // Update bounds
        if (markerBounds.equals(LatLngBounds.world())) {
            // Uses the same world-bounds convention as addMarkerWithOptions.
            markerBounds = LatLngBounds.from(
                    sample.point.latitude, sample.point.longitude,
                    sample.point.latitude, sample.point.longitude);
        } else {
            markerBounds = markerBounds.include(new LatLng(sample.point.latitude, sample.point.longitude));
        }

        // Cluster points also take a number from markerCount, although no marker-<n> source or
        // layer is created for them.
        sample.trackIndex = markerCount;
        markerCount++;
    }

    /**
     * Adds or moves a text label at the given location.
     */
    public void addDistanceLabel(double lat, double lng, String label) {
        if (mapController == null) {
            pendingActions.add(() -> addDistanceLabel(lat, lng, label));
            return;
        }

        // The ids are built from the label text itself. A call with the same text moves that
        // label, and a different text adds a separate one.
        String sourceId = "distance-" + label + "-source";
        GeoJsonSource distanceSource = (GeoJsonSource) styleManager.getSource(sourceId);
        if (distanceSource == null) {
            styleManager.addSource(new GeoJsonSource(sourceId, Point.fromLngLat(lng, lat)));
        } else {
            distanceSource.setGeoJson(Point.fromLngLat(lng, lat));
        }

        String layerId = "distance-" + label + "-layer";
        if (styleManager.getLayer(layerId) == null) {
            SymbolLayer labelLayer = new SymbolLayer(layerId, sourceId);
            // The layer has no icon image, so only the text properties change what is drawn.
            labelLayer.setProperties(
                    PropertyFactory.textField(label),
                    PropertyFactory.textColor("#FFFFFF"),
                    PropertyFactory.textHaloColor("#000000"),
                    PropertyFactory.textHaloWidth(1f),
                    PropertyFactory.textHaloBlur(0f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
            );
            styleManager.addLayer(labelLayer);
        }
    }

    /**
     * Adds the "self" location marker.
     */
    public void addSelfMarker(Context context, final RideSample sample) {
        if (mapController == null) {
            pendingActions.add(() -> addSelfMarker(context, sample));
            return;
        }

        // A new LatLng replaces selfLocation on each call, and updateSelfMarker later changes this
        // object in place.
        selfLocation = new LatLng(sample.point.latitude, sample.point.longitude);
        // The self marker's circle takes the next accuracy number, which is recorded in
        // sample.sequence for updateAccuracyCircle.
        addAccuracyCircle(styleManager, sample);

        // Check if self marker bitmap exists
        if (styleManager.getImage("selfmarker-bitmap") == null) {
            // The drawable is rasterized at twice its intrinsic size, so a 24 by 24 drawable
            // becomes a 48 by 48 pixel bitmap. This bitmap is not tinted.
            Drawable markerDrawable = context.getResources().getDrawable(R.drawable.ic_my_location_outlined);
            Bitmap originalBitmap = Bitmap.createBitmap(
                    (int)(markerDrawable.getIntrinsicWidth() * 2.0f),
                    (int)(markerDrawable.getIntrinsicHeight() * 2.0f),
                    Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(originalBitmap);
            markerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            markerDrawable.draw(canvas);
            
            styleManager.addImage("selfmarker-bitmap", originalBitmap, false);
        }

        final GeoJsonSource selfSource = (GeoJsonSource) styleManager.getSource("selfmarker-source");
        if (selfSource == null) {
            styleManager.addSource(new GeoJsonSource("selfmarker-source",
                    Point.fromLngLat(sample.point.longitude, sample.point.latitude)));
        } else {
            selfSource.setGeoJson(Point.fromLngLat(sample.point.longitude, sample.point.latitude));
        }

        if (styleManager.getLayer("selfmarker-layer") == null) {
            SymbolLayer selfLayer = new SymbolLayer("selfmarker-layer", "selfmarker-source");
            // Drawn at 75% opacity with no offset, so the icon's center marks the position.
            selfLayer.setProperties(
                    PropertyFactory.iconImage("selfmarker-bitmap"),
                    PropertyFactory.iconOpacity(0.75f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
            );
            styleManager.addLayer(selfLayer);
        }
    }

    /**
     * Creates an accuracy circle polygon.
     */
    public final void addAccuracyCircle(Style style, final RideSample sample) {
        // Takes the style as a parameter and never queues, so it must only run after the style
        // exists. Both callers in this class reach it after their mapController check.
        ArrayList<List<Point>> circles = new ArrayList<>();
        // The polygon has a single ring. With 24 segments, createCircle returns 25 points, and the
        // sample's accuracy is the radius in meters.
        circles.add(createCircle(sample.point.latitude, sample.point.longitude, sample.accuracy, 24));
        
        String sourceId = "accuracy-" + accuracyCount + "-source";
        final GeoJsonSource accuracySource = (GeoJsonSource) style.getSource(sourceId);
        
        if (accuracySource == null) {
            style.addSource(new GeoJsonSource(sourceId, Polygon.fromLngLats(circles)));
        } else {
            accuracySource.setGeoJson(Polygon.fromLngLats(circles));
        }

        String layerId = "accuracy-" + accuracyCount + "-layer";
        if (style.getLayer(layerId) == null) {
            FillLayer fillLayer = new FillLayer(layerId, sourceId);
            fillLayer.setProperties(
                    PropertyFactory.fillColor("#909c80"),
                    PropertyFactory.fillOpacity(0.25f)
            );
            style.addLayer(fillLayer);
        }
        
        // Post-increment gives the sample the current number and then advances the counter, so the
        // first circle is number 0.
        sample.sequence = accuracyCount++;
    }

    /**
     * Updates an existing accuracy circle.
     */
    public final void updateAccuracyCircle(final RideSample sample) {
        if (mapController == null) {
            pendingActions.add(() -> updateAccuracyCircle(sample));
            return;
        }

        // Although the variable is named layerId, it holds the source id. Only the source geometry
        // is recomputed, and the fill layer follows it. An unknown number does nothing.
        String layerId = "accuracy-" + sample.sequence + "-source";
        final GeoJsonSource accuracySource = (GeoJsonSource) styleManager.getSource(layerId);
        
        if (accuracySource != null) {
            ArrayList<List<Point>> circles = new ArrayList<>();
            circles.add(createCircle(sample.point.latitude, sample.point.longitude, sample.accuracy, 24));
            accuracySource.setGeoJson(Polygon.fromLngLats(circles));
        }
    }

    /**
     * Each of these three helpers checks for the id first, so repeated removals are harmless. They
     * use styleManager directly, without the mapController check.
     */
    public void removeImage(String imageId) {
        if (styleManager.getImage(imageId) != null) {
            styleManager.removeImage(imageId);
        }
    }

    public void removeLayer(String layerId) {
        Layer layer = styleManager.getLayer(layerId);
        if (layer != null) {
            styleManager.removeLayer(layer);
        }
    }

    public void removeSource(String sourceId) {
        Source source = styleManager.getSource(sourceId);
        if (source != null) {
            styleManager.removeSource(source);
        }
    }

    /**
     * Updates a marker's position.
     */
    public void updateMarkerPosition(final RideSample sample) {
        if (mapController == null) {
            pendingActions.add(() -> updateMarkerPosition(sample));
            return;
        }

        // The stored point is changed in place only when trackIndex lies inside markerPoints. The
        // source update below runs in any case and does nothing for an unknown id.
        if (sample.trackIndex >= 0 && sample.trackIndex < markerPoints.size()) {
            LatLng oldPoint = markerPoints.get(sample.trackIndex);
            oldPoint.setLatitude(sample.point.latitude);
            oldPoint.setLongitude(sample.point.longitude);
        }

        String markerId = "marker-" + sample.trackIndex + "-source";
        GeoJsonSource markerSource = (GeoJsonSource) styleManager.getSource(markerId);
        if (markerSource != null) {
            markerSource.setGeoJson(Point.fromLngLat(sample.point.longitude, sample.point.latitude));
        }
    }

    /**
     * Removes a marker.
     */
    public void removeMarker(int trackIndex) {
        if (mapController == null) {
            pendingActions.add(() -> removeMarker(trackIndex));
            return;
        }

        // Negative indices remove nothing.
        if (trackIndex < 0) {
            return;
        }

        // The slot is kept empty, so the other markers keep the indices their map objects are
        // named with and a later marker takes a new one.
        if (trackIndex < markerPoints.size()) {
            markerPoints.set(trackIndex, null);
        }

        // The layer is removed before its source and image because the layer refers to both by id.
        removeLayer("marker-" + trackIndex + "-layer");
        removeSource("marker-" + trackIndex + "-source");
        removeImage("marker-" + trackIndex + "-bitmap");
    }

    /**
     * Removes a marker with accuracy circle.
     */
    public void removeMarkerWithAccuracy(int trackIndex, int accuracyIndex) {
        if (mapController == null) {
            pendingActions.add(() -> removeMarkerWithAccuracy(trackIndex, accuracyIndex));
            return;
        }

        // The accuracy circle is numbered apart from the marker, so its number is passed
        // separately. A negative value leaves every circle in place.
        removeMarker(trackIndex);

        if (accuracyIndex >= 0) {
            removeLayer("accuracy-" + accuracyIndex + "-layer");
            removeSource("accuracy-" + accuracyIndex + "-source");
            removeImage("accuracy-" + accuracyIndex + "-bitmap");
        }
    }

    /**
     * Shows a custom popup (info window).
     */
    public void showPopup(Bitmap popupBitmap, float lat, float lng) {
        if (mapController == null) {
            pendingActions.add(() -> showPopup(popupBitmap, lat, lng));
            return;
        }

        // Only one popup exists at a time; each call replaces the location, box, bitmap and source
        // position.
        popupLocation = new LatLng(lat, lng);
        
        int halfWidth = popupBitmap.getWidth() / 2;
        int halfHeight = popupBitmap.getHeight() / 2;
        // markerRect must have been set by an earlier marker or cluster call. The popup rises by
        // half its own height plus twice markerRect's bottom. For a 200 px popup over a rect with
        // bottom 24, that is -100 - 48 = -148 px. For shifted plain markers the bottom is 0,
        // giving -100.
        int yOffset = -halfHeight - (markerRect.bottom * 2);
        
        // The box is centered on the point and shifted by the same pixel offset as the icon.
        popupRect = new Rect(-halfWidth, -halfHeight, halfWidth, halfHeight);
        popupRect.offset(0, yOffset);

        // The old image is removed first so that the new bitmap can be added under the same id.
        removeImage("popup-bitmap");
        styleManager.addImage("popup-bitmap", popupBitmap, false);

        GeoJsonSource popupSource = (GeoJsonSource) styleManager.getSource("popup-source");
        if (popupSource == null) {
            styleManager.addSource(new GeoJsonSource("popup-source", Point.fromLngLat(lng, lat)));
        } else {
            popupSource.setGeoJson(Point.fromLngLat(lng, lat));
        }

        // If a track layer exists, the popup is inserted directly above the cluster layer;
        // otherwise it goes on top of the style. In both cases the pixel offset is divided by
        // displayDensity.
        if (styleManager.getLayer("popup-layer") == null) {
            if (styleManager.getLayer("track-layer") == null) {
                SymbolLayer popupLayer = new SymbolLayer("popup-layer", "popup-source");
                popupLayer.setProperties(
                        PropertyFactory.iconImage("popup-bitmap"),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.iconOffset(new Float[]{0.0f, yOffset / displayDensity})
                );
                styleManager.addLayer(popupLayer);
            } else {
                SymbolLayer popupLayer = new SymbolLayer("popup-layer", "popup-source");
                popupLayer.setProperties(
                        PropertyFactory.iconImage("popup-bitmap"),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true),
                        PropertyFactory.iconOffset(new Float[]{0.0f, yOffset / displayDensity})
                );
                // Place the popup above the cluster markers
                styleManager.addLayerAbove(popupLayer, "marker-cluster-layer");
            }
        }
    }

    /**
     * Clears the current popup.
     */
    public void clearPopup() {
        if (mapController == null) {
            pendingActions.add(() -> clearPopup());
            return;
        }
        
        // The stored box and location are cleared together with the layer, source and image.
        popupRect = null;
        popupLocation = null;
        removeLayer("popup-layer");
        removeSource("popup-source");
        removeImage("popup-bitmap");
    }

    /**
     * Draws a track (polyline).
     */
    public void drawTrack(Context context, List<LatLngPoint> trackPoints) {
        if (mapController == null) {
            pendingActions.add(() -> drawTrack(context, trackPoints));
            return;
        }

        ArrayList<Point> lineString = new ArrayList<>();
        // A single pass builds the line and tracks the extremes. The starting values lie outside
        // the valid ranges, so the first point sets all four.
        double minLat = 90.0, maxLat = -90.0, minLng = 180.0, maxLng = -180.0;
        
        for (LatLngPoint point : trackPoints) {
            lineString.add(Point.fromLngLat(point.longitude, point.latitude));
            
            if (point.latitude < minLat) minLat = point.latitude;
            if (point.latitude > maxLat) maxLat = point.latitude;
            if (point.longitude < minLng) minLng = point.longitude;
            if (point.longitude > maxLng) maxLng = point.longitude;
        }

        // LatLngBounds.from takes north, east, south and west in that order.
        trackBounds = LatLngBounds.from(maxLat, maxLng, minLat, minLng);

        GeoJsonSource trackSource = (GeoJsonSource) styleManager.getSource("track-source");
        if (trackSource == null) {
            styleManager.addSource(new GeoJsonSource("track-source", LineString.fromLngLats(lineString)));
        } else {
            trackSource.setGeoJson(LineString.fromLngLats(lineString));
        }

        // If a popup is showing, the track goes below it so the popup stays visible. Either way it
        // is a round-capped line of width 5 in the path color.
        if (styleManager.getLayer("track-layer") == null) {
            int pathColor = context.getResources().getColor(R.color.map_path_fill);
            
            if (styleManager.getLayer("popup-layer") == null) {
                LineLayer trackLayer = new LineLayer("track-layer", "track-source");
                trackLayer.setProperties(
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                        PropertyFactory.lineWidth(5.0f),
                        PropertyFactory.lineColor(pathColor)
                );
                styleManager.addLayer(trackLayer);
            } else {
                LineLayer trackLayer = new LineLayer("track-layer", "track-source");
                trackLayer.setProperties(
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"),
                        PropertyFactory.lineWidth(5.0f),
                        PropertyFactory.lineColor(pathColor)
                );
                styleManager.addLayerBelow(trackLayer, "popup-layer");
            }
        }
    }

    /**
     * Clears the track.
     */
    public void clearTrack() {
        if (mapController == null) {
            pendingActions.add(() -> clearTrack());
            return;
        }
        
        // Only the map objects are removed; trackBounds keeps its last value for zoomToTrack.
        removeLayer("track-layer");
        removeSource("track-source");
    }

    /**
     * Draws a route between two points.
     */
    public void drawRoute(final Context context, LatLngPoint startPoint, LatLngPoint endPoint,
            RouteType routeType, final boolean fitBounds, final MapViewHelper.MapEventListener listener) {
        
        if (mapController == null) {
            pendingActions.add(() -> drawRoute(context, startPoint, endPoint, routeType, fitBounds, listener));
            return;
        }

        // The previous route is cleared before the request, so a failed request leaves no route on
        // the map.
        clearRoute();

        // Get the correct routing profile
        String profile;
        // The profile is picked by ordinal position: 2 is cycling, 3 is driving, and 0, 1 or any
        // other value is walking.
        switch (routeType.ordinal()) {
            case 1:
            default:
                profile = "walking";
                break;
            case 2:
                profile = "cycling";
                break;
            case 3:
                profile = "driving";
                break;
        }

        try {
            NavigationRoute.Builder builder = NavigationRoute.builder(context);
            String accessToken = context.getString(R.string.mapbox_access_token);
            // A null token throws here, and the catch below records it.
            Objects.requireNonNull(accessToken, "Null accessToken");
            builder.accessToken(accessToken);
            builder.origin(Point.fromLngLat(startPoint.longitude, startPoint.latitude));
            builder.destination(Point.fromLngLat(endPoint.longitude, endPoint.latitude));
            builder.profile(profile);

            NavigationRoute client = builder.build();
            // The response arrives at this callback after getRoute sends the request. Every branch
            // casts listener to FriendsFinder_Activity.RouteCallback, so no other listener type
            // works.
            Callback<DirectionsResponse> callback = new Callback<DirectionsResponse>() {
                @Override
                public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                    // A successful body with a routes list counts as success even when the list is
                    // empty. In that case the UI shows a duration and a distance of 0.
                    if (response.isSuccessful() && response.body() != null && response.body().routes() != null) {
                        double duration = 0.0;
                        double distance = 0.0;
                        
                        if (response.body().routes().size() > 0) {
                            // Only the first route is used, and a missing duration or distance
                            // stays 0.
                            DirectionsRoute route = response.body().routes().get(0);
                            
                            Double durationObj = route.duration();
                            if (durationObj != null) {
                                duration = durationObj;
                            }
                            
                            Double distanceObj = route.distance();
                            if (distanceObj != null) {
                                distance = distanceObj;
                            }
                            
                            if (route.geometry() != null) {
                                // The geometry is decoded as an encoded polyline with a precision
                                // of 6 decimal places.
                                LineString lineString = LineString.fromPolyline(route.geometry(), 6);
                                
                                // When fitBounds is set, the camera fits the route's extremes,
                                // found the same way as in drawTrack, using fitPaddingFactor.
                                if (fitBounds) {
                                    double minLat = 90.0, maxLat = -90.0, minLng = 180.0, maxLng = -180.0;
                                    for (Point point : lineString.coordinates()) {
                                        if (point.latitude() < minLat) minLat = point.latitude();
                                        if (point.latitude() > maxLat) maxLat = point.latitude();
                                        if (point.longitude() < minLng) minLng = point.longitude();
                                        if (point.longitude() > maxLng) maxLng = point.longitude();
                                    }
                                    fitBoundsWithPadding(LatLngBounds.from(maxLat, maxLng, minLat, minLng), fitPaddingFactor);
                                }
                                
                                GeoJsonSource routeSource = (GeoJsonSource) styleManager.getSource("route-source");
                                if (routeSource == null) {
                                    styleManager.addSource(new GeoJsonSource("route-source", lineString));
                                } else {
                                    routeSource.setGeoJson(lineString);
                                }
                                
                                // The route layer has the same style as the track and is added at
                                // the top of the style.
                                if (styleManager.getLayer("route-layer") == null) {
                                    LineLayer routeLayer = new LineLayer("route-layer", "route-source");
                                    routeLayer.setProperties(
                                            PropertyFactory.lineCap("round"),
                                            PropertyFactory.lineJoin("round"),
                                            PropertyFactory.lineWidth(5.0f),
                                            PropertyFactory.lineColor(context.getResources().getColor(R.color.map_path_fill))
                                    );
                                    styleManager.addLayer(routeLayer);
                                }
                            }
                        }
                        
                        // Update UI with route info
                        FriendsFinder_Activity activity = ((FriendsFinder_Activity.RouteCallback) listener).activity;
                        // Marks the route as active, hides routeLayout and shows
                        // disableRouteLayout before the texts are filled in.
                        activity.routeActive = true;
                        activity.routeLayout.setVisibility(View.GONE);
                        activity.disableRouteLayout.setVisibility(View.VISIBLE);
                        
                        // Format duration
                        int totalSeconds = (int) duration;
                        // Hours, minutes and seconds are split from the whole seconds, truncating
                        // toward zero and keeping the sign on each part. 3725.9 s gives 1, 2 and
                        // 5, and -3725 gives -1, -2 and -5.
                        int hours = totalSeconds / 3600;
                        int remaining = totalSeconds;
                        boolean isNegative = totalSeconds < 0;
                        if (isNegative) {
                            remaining = -totalSeconds;
                        }
                        // Removing whole hours leaves a remainder below 3600, so minutes stay
                        // between 0 and 59 in size.
                        if (remaining >= 3600) {
                            remaining -= remaining / 3600 * 3600;
                        }
                        int minutes = remaining >= 60 ? remaining / 60 : 0;
                        if (isNegative) minutes = -minutes;
                        
                        // Seconds are derived again from totalSeconds by removing whole hours and
                        // then whole minutes.
                        int seconds = totalSeconds;
                        isNegative = totalSeconds < 0;
                        if (isNegative) seconds = -seconds;
                        if (seconds >= 3600) seconds -= (seconds / 3600) * 3600;
                        if (seconds >= 60) seconds -= (seconds / 60) * 60;
                        if (isNegative) seconds = -seconds;
                        
                        activity.routeDurationText.setText(activity.getString(R.string.friends_finder_route_duration,
                                hours, minutes, seconds));
                        
                        // Format distance
                        if (distance < 1000.0) {
                            // Distances under 1000 use the meter format string. From 1000 up the
                            // value is divided by 1000 for the kilometer string, so 2500 is shown
                            // as 2.5.
                            activity.routeDistanceText.setText(activity.getString(R.string.friends_finder_route_distance_m, distance));
                        } else {
                            activity.routeDistanceText.setText(activity.getString(R.string.friends_finder_route_distance_km, distance / 1000.0));
                        }
                        
                        // Update icon
                        int iconResId;
                        // The icon follows the first checked mode button, in the order walk, bike,
                        // car. With none checked, 0 leaves the text without a left drawable.
                        if (activity.walkButton.isChecked()) {
                            iconResId = R.drawable.ic_directions_walk;
                        } else if (activity.bikeButton.isChecked()) {
                            iconResId = R.drawable.ic_directions_bike;
                        } else if (activity.carButton.isChecked()) {
                            iconResId = R.drawable.ic_directions_car;
                        } else {
                            iconResId = 0;
                        }
                        activity.routeDistanceText.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                        
                    } else {
                        ((FriendsFinder_Activity.RouteCallback) listener).onRouteFailed();
                    }
                }

                @Override
                public void onFailure(Call<DirectionsResponse> call, Throwable t) {
                    ((FriendsFinder_Activity.RouteCallback) listener).onRouteFailed();
                }
            };

            // Enqueue the directions request
            client.getRoute(callback);
        } catch (Exception e) {
            // An exception while building or sending the request is only recorded with
            // Crashlytics; the listener is not told.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Clears the route.
     */
    public void clearRoute() {
        if (mapController == null) {
            pendingActions.add(() -> clearRoute());
            return;
        }
        
        removeLayer("route-layer");
        removeSource("route-source");
    }

    /**
     * Sets the camera bearing.
     */
    public void setCameraBearing(float bearing) {
        if (mapController == null) {
            pendingActions.add(() -> setCameraBearing(bearing));
            return;
        }

        // Folds the bearing into [0, 360): -30 becomes 330 and 725 becomes 5.
        double normalizedBearing = bearing;
        while (normalizedBearing >= 360.0) normalizedBearing -= 360.0;
        while (normalizedBearing < 0.0) normalizedBearing += 360.0;
        
        // Only the bearing carries a value; the target is null and the other numeric fields are
        // -1. Unlike the other camera setters, this one does not call notifyCameraChanged.
        CameraPosition pos = new CameraPosition(null, -1, -1, normalizedBearing, null);
        mapController.setCameraPosition(pos);
    }

    /**
     * Moves the camera to a specific location.
     */
    public void moveCameraTo(double lat, double lng) {
        if (mapController == null) {
            pendingActions.add(() -> moveCameraTo(lat, lng));
            return;
        }
        
        // Only the target is given here; the camera listener is told of the change right after.
        CameraPosition pos = new CameraPosition(new LatLng(lat, lng), -1, -1, -1, null);
        mapController.setCameraPosition(pos);
        notifyCameraChanged(false);
    }

    /**
     * Moves the camera to a location with a specific zoom level.
     */
    public void moveCameraToZoom(double lat, double lng, double zoom) {
        if (mapController == null) {
            pendingActions.add(() -> moveCameraToZoom(lat, lng, zoom));
            return;
        }
        
        CameraPosition pos = new CameraPosition(new LatLng(lat, lng), zoom, -1, -1, null);
        mapController.setCameraPosition(pos);
        notifyCameraChanged(false);
    }

    /**
     * Sets the camera zoom level.
     */
    public void setCameraZoom(double zoom) {
        if (mapController == null) {
            pendingActions.add(() -> setCameraZoom(zoom));
            return;
        }

        CameraPosition pos = new CameraPosition(null, zoom, -1, -1, null);
        mapController.setCameraPosition(pos);
        notifyCameraChanged(false);
    }

    /**
     * Fits the camera to show all markers (overview mode).
     */
    public void fitBounds(boolean includeSelfMarker) {
        if (mapController == null) {
            pendingActions.add(() -> fitBounds(includeSelfMarker));
            return;
        }
        
        // The self position counts only when it is requested and known. With no markers, the fit
        // uses a zero-size box at the self position alone.
        if (includeSelfMarker && selfLocation != null) {
            if (markerBounds.equals(LatLngBounds.world())) {
                fitBoundsWithPadding(LatLngBounds.from(
                        selfLocation.getLatitude(), selfLocation.getLongitude(),
                        selfLocation.getLatitude(), selfLocation.getLongitude()), fitPaddingFactor);
            } else {
                fitBoundsWithPadding(markerBounds.include(selfLocation), fitPaddingFactor);
            }
        } else {
            // Without the self position, markerBounds is fitted as stored, which is the whole
            // world when no marker has been added.
            fitBoundsWithPadding(markerBounds, fitPaddingFactor);
        }
        
        // Cap zoom at 16
        if (mapController.getCameraPosition().zoom > 16.0) {
            // A fit around one point or close points can zoom very far in, so the zoom is capped
            // at 16. setCameraZoom then reports the camera a second time.
            setCameraZoom(16.0);
        }
    }

    /**
     * Fits the camera to show the entire track.
     */
    public void zoomToTrack() {
        if (mapController == null) {
            pendingActions.add(() -> zoomToTrack());
            return;
        }
        // Needs a trackBounds value set by an earlier drawTrack call.
        fitBoundsWithPadding(trackBounds, fitPaddingFactor);
    }

    /**
     * Fits camera to specific bounds with padding relative to the view size.
     */
    public final void fitBoundsWithPadding(LatLngBounds bounds, float paddingPercent) {
        // Calculate padding in pixels based on view size
        int screenDimension = Math.max(mapView.getWidth(), mapView.getHeight());
        // Padding is a share of the larger view side. A 1080 by 1920 view with the default 0.1
        // gets 192 px on every side, and a view that has not been measured yet, at size 0, gets
        // the 20 px minimum.
        int paddingPixels = (int) (screenDimension * paddingPercent);
        
        // Ensure minimum padding
        if (paddingPixels < 20) paddingPixels = 20;
        
        // This method does not queue, so mapController must already be set. The route callback and
        // the other camera methods call it only after their own check.
        MapboxMap map = mapController;
        int[] padding = {paddingPixels, paddingPixels, paddingPixels, paddingPixels};
        // The current bearing and tilt are kept, so the fit changes only the target and the zoom.
        double bearing = map.getCameraPosition().bearing;
        double tilt = map.getCameraPosition().tilt;
        CameraPosition position = map.getCameraForLatLngBounds(bounds, padding, bearing, tilt);
        // When no camera position fits the bounds, the camera stays where it is, but the listener
        // is still notified.
        if (position != null) {
            mapController.setCameraPosition(position);
        }
        notifyCameraChanged(false);
    }

    /**
     * Reports the current camera target and visible bounds to the camera listener.
     */
    public final void notifyCameraChanged(boolean fromUser) {
        if (mapController == null) {
            // Queued like other calls; with no cameraListener, nothing is reported.
            pendingActions.add(() -> notifyCameraChanged(fromUser));
        } else if (cameraListener != null) {
            // Reports the camera target, then the visible region's south, west, north and east
            // edges, then the fromUser flag.
            LatLngBounds bounds = mapController.getProjection().getVisibleRegion().latLngBounds;
            cameraListener.onCameraChanged(
                mapController.getCameraPosition().target.getLatitude(),
                mapController.getCameraPosition().target.getLongitude(),
                bounds.getLatSouth(),
                bounds.getLonWest(),
                bounds.getLatNorth(),
                bounds.getLonEast(),
                fromUser);
        }
    }

    /**
     * Builds a closed ring of points approximating a circle of the given radius in meters.
     */
    public final List<Point> createCircle(double centerLat, double centerLng, double radiusMeters, int points) {
        ArrayList<Point> circle = new ArrayList<>();
        // Splits the full turn into equal angles. The loop includes i == points, so the last
        // point, at 360 degrees, repeats the first and closes the ring: 24 segments give 25
        // points.
        double degreesPerPoint = 360.0 / points;

        for (int i = 0; i <= points; i++) {
            // Angle 0 points north; with 24 points, i = 6 is 90 degrees, due east of the center.
            double angle = i * degreesPerPoint;
            double radAngle = Math.toRadians(angle);
            double radLat = Math.toRadians(centerLat);
            double radLng = Math.toRadians(centerLng);
            // Dividing the radius by 6371000 meters turns it into an angle in radians on a sphere
            // of that radius.
            double angularDistance = radiusMeters / 6371000.0;

            // Spherical destination-point step: the latitude reached by moving that angular
            // distance from the center along the given bearing.
            double lat = Math.asin(Math.sin(radLat) * Math.cos(angularDistance) +
                    Math.cos(radLat) * Math.sin(angularDistance) * Math.cos(radAngle));
            // The atan2 term is the longitude change for the same move, and it is added to the
            // center's longitude.
            double lng = radLng + Math.atan2(Math.sin(radAngle) * Math.sin(angularDistance) * Math.cos(radLat),
                    Math.cos(angularDistance) - Math.sin(radLat) * Math.sin(lat));
            
            double latitude = Math.toDegrees(lat);
            double longitude = Math.toDegrees(lng);
            circle.add(Point.fromLngLat(longitude, latitude));
        }

        // The returned points are in longitude, latitude order as GeoJSON expects, ready for
        // Polygon.fromLngLats.
        return circle;
    }
}
