/*
 * Keeps every offline region as one record in a JSON array held in a single file, which each
 * operation reads whole and, on a change, writes to a temporary file that is then renamed over the
 * original. The public calls post their work to one main-thread handler. OfflineRegion posts its
 * download steps to that same handler and relies on the package-private completedTilesExcept,
 * saveCompletedTiles, delete and tile-count helpers. Tile counts project each position to
 * fractional Web Mercator tile coordinates at each zoom level. For points and lines, the tiles
 * touched go into a set, so a tile crossed twice counts once.
 */
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.gson.GeometryGeoJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Mapbox Maps SDK's OfflineManager (the SDK's native renderer can't run here): the
 * offline regions, kept on the device in a JSON file of the app's files directory with their
 * definition, metadata and downloaded tile count. A region's size in tiles follows from its
 * geometry and zoom range: the 512 px tiles the geometry touches at each zoom level. No tile is
 * fetched (there is no tile server here); a "download" counts the region's tiles zoom level by
 * zoom level against the Mapbox tile limit. Answers come on the main thread, like the SDK's.
 */
public class OfflineManager {

    private static final String FILE_NAME = "mapbox-offline-regions.json";
    private static OfflineManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long tileCountLimit = 6000;

    private OfflineManager(Context context) {
        this.context = context;
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * The most Mapbox tiles all regions together may hold.
     */
    public void setOfflineMapboxTileCountLimit(long limit) {
        tileCountLimit = limit;
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        handler.post(() -> {
            List<OfflineRegion> regions = new ArrayList<>();
            try {
                JSONArray records = read();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    Geometry geometry = GeometryGeoJson.fromJson(record.getString("geometry"));
                    OfflineGeometryRegionDefinition definition = new OfflineGeometryRegionDefinition(record.getString("styleURL"),
                            geometry, record.getDouble("minZoom"), record.getDouble("maxZoom"), (float) record.getDouble("pixelRatio"));
                    regions.add(new OfflineRegion(this, record.getLong("id"), definition,
                            Base64.decode(record.getString("metadata"), Base64.NO_WRAP), record.getLong("completedTiles")));
                }
            } catch (IOException | JSONException | RuntimeException e) {
                callback.onError(e.getMessage());
                return;
            }
            callback.onList(regions.toArray(new OfflineRegion[0]));
        });
    }

    /**
     * Only geometry definitions can be stored.
     */
    public void createOfflineRegion(final OfflineRegionDefinition definition, final byte[] metadata,
                                    final CreateOfflineRegionCallback callback) {
        handler.post(() -> {
            long id;
            try {
                // The SDK also stores tile pyramid definitions. Here any other definition fails
                // this cast with a ClassCastException, which the catch below reports through
                // onError, and nothing is written to the file.
                OfflineGeometryRegionDefinition geometryDefinition = (OfflineGeometryRegionDefinition) definition;
                JSONArray records = read();
                id = 1;
                for (int i = 0; i < records.length(); i++) {
                    id = Math.max(id, records.getJSONObject(i).getLong("id") + 1);
                }
                JSONObject record = new JSONObject();
                record.put("id", id);
                record.put("styleURL", geometryDefinition.getStyleURL());
                record.put("geometry", geometryDefinition.getGeometry().toJson());
                record.put("minZoom", geometryDefinition.getMinZoom());
                record.put("maxZoom", geometryDefinition.getMaxZoom());
                record.put("pixelRatio", (double) geometryDefinition.getPixelRatio());
                record.put("metadata", Base64.encodeToString(metadata, Base64.NO_WRAP));
                record.put("completedTiles", 0L);
                records.put(record);
                write(records);
            } catch (IOException | JSONException | RuntimeException e) {
                callback.onError(e.getMessage());
                return;
            }
            callback.onCreate(new OfflineRegion(this, id, definition, metadata, 0L));
        });
    }

    Handler getHandler() {
        return handler;
    }

    long getTileCountLimit() {
        return tileCountLimit;
    }

    /**
     * The downloaded tiles of all stored regions but this one.
     */
    synchronized long completedTilesExcept(long id) throws IOException, JSONException {
        long total = 0;
        JSONArray records = read();
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getLong("id") != id) {
                total += records.getJSONObject(i).getLong("completedTiles");
            }
        }
        return total;
    }

    /**
     * False when the region is no longer stored.
     */
    synchronized boolean saveCompletedTiles(long id, long completedTiles) throws IOException, JSONException {
        JSONArray records = read();
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getLong("id") == id) {
                records.getJSONObject(i).put("completedTiles", completedTiles);
                write(records);
                return true;
            }
        }
        return false;
    }

    synchronized boolean delete(long id) throws IOException, JSONException {
        JSONArray records = read();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getLong("id") != id) {
                kept.put(records.getJSONObject(i));
            }
        }
        write(kept);
        return kept.length() < records.length();
    }

    private synchronized JSONArray read() throws IOException, JSONException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return new JSONArray();
        }
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        }
        return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
    }

    private synchronized void write(JSONArray records) throws IOException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        File temporary = new File(context.getFilesDir(), FILE_NAME + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Could not write " + file);
        }
    }

    /**
     * The zoom levels a region holds: every whole level from its minimum to its maximum zoom.
     */
    static int[] zoomLevels(OfflineRegionDefinition definition) {
        int first = (int) Math.floor(definition.getMinZoom());
        int last = (int) Math.ceil(definition.getMaxZoom());
        int[] levels = new int[Math.max(0, last - first + 1)];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = first + i;
        }
        return levels;
    }

    static long tileCount(OfflineRegionDefinition definition) {
        long total = 0;
        for (int zoom : zoomLevels(definition)) {
            total += tileCount(definition, zoom);
        }
        return total;
    }

    /**
     * The tiles of one zoom level the region's geometry touches: along a line, every tile the
     * line crosses; for any other shape, every tile of its bounding box.
     */
    static long tileCount(OfflineRegionDefinition definition, int zoom) {
        Geometry geometry = ((OfflineGeometryRegionDefinition) definition).getGeometry();
        double tilesAcross = Math.pow(2.0, zoom);
        Set<Long> tiles = new HashSet<>();
        if (geometry instanceof LineString) {
            addLine(tiles, ((LineString) geometry).coordinates(), tilesAcross);
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) {
                addLine(tiles, line, tilesAcross);
            }
        } else if (geometry instanceof Point) {
            addLine(tiles, java.util.Collections.singletonList((Point) geometry), tilesAcross);
        } else {
            double[] box = bbox(geometry);
            double[] northWest = tile(box[3], box[0], tilesAcross);
            double[] southEast = tile(box[1], box[2], tilesAcross);
            return (long) (Math.floor(southEast[0]) - Math.floor(northWest[0]) + 1)
                    * (long) (Math.floor(southEast[1]) - Math.floor(northWest[1]) + 1);
        }
        return tiles.size();
    }

    private static void addLine(Set<Long> tiles, List<Point> points, double tilesAcross) {
        double[] previous = null;
        for (Point point : points) {
            double[] current = tile(point.latitude(), point.longitude(), tilesAcross);
            if (previous == null) {
                addTile(tiles, current[0], current[1], tilesAcross);
            } else {
                // Steps of a quarter tile, so no tile the segment crosses is skipped.
                int steps = (int) Math.ceil(Math.max(Math.abs(current[0] - previous[0]), Math.abs(current[1] - previous[1])) * 4.0);
                for (int i = 1; i <= steps; i++) {
                    addTile(tiles, previous[0] + (current[0] - previous[0]) * i / steps,
                            previous[1] + (current[1] - previous[1]) * i / steps, tilesAcross);
                }
            }
            previous = current;
        }
    }

    private static void addTile(Set<Long> tiles, double x, double y, double tilesAcross) {
        long column = (long) Math.max(0, Math.min(tilesAcross - 1, Math.floor(x)));
        long row = (long) Math.max(0, Math.min(tilesAcross - 1, Math.floor(y)));
        tiles.add(column << 32 | row);
    }

    /**
     * Tile coordinates (fractional) of a position: x grows east, y grows south.
     */
    private static double[] tile(double latitude, double longitude, double tilesAcross) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.051128779806, Math.min(85.051128779806, latitude))));
        double x = (longitude + 180.0) / 360.0 * tilesAcross;
        double y = (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * tilesAcross;
        return new double[]{Math.max(0, Math.min(tilesAcross - 1e-9, x)), Math.max(0, Math.min(tilesAcross - 1e-9, y))};
    }

    /**
     * west, south, east, north of all the geometry's positions.
     */
    private static double[] bbox(Geometry geometry) {
        double[] box = {180.0, 90.0, -180.0, -90.0};
        JSONArray coordinates;
        try {
            coordinates = new JSONObject(geometry.toJson()).getJSONArray("coordinates");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Geometry without coordinates: " + geometry.type(), e);
        }
        grow(box, coordinates);
        return box;
    }

    private static void grow(double[] box, JSONArray coordinates) {
        try {
            if (coordinates.length() >= 2 && !(coordinates.get(0) instanceof JSONArray)) {
                double longitude = coordinates.getDouble(0);
                double latitude = coordinates.getDouble(1);
                box[0] = Math.min(box[0], longitude);
                box[1] = Math.min(box[1], latitude);
                box[2] = Math.max(box[2], longitude);
                box[3] = Math.max(box[3], latitude);
                return;
            }
            for (int i = 0; i < coordinates.length(); i++) {
                grow(box, coordinates.getJSONArray(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad coordinates", e);
        }
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
