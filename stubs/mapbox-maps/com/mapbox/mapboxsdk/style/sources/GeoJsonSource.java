package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.google.gson.JsonElement;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK's GeoJsonSource (the SDK's native renderer can't run here): holds
 * its features, which setGeoJson replaces.
 */
public class GeoJsonSource extends Source {

    private final GeoJsonOptions options;
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, Geometry geometry) {
        this(id, geometry, new GeoJsonOptions());
    }

    public GeoJsonSource(String id, Geometry geometry, GeoJsonOptions options) {
        super(id);
        this.options = options;
        setGeoJson(geometry);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.options = options;
        setGeoJson(features);
    }

    /**
     * The source then holds this geometry as its only feature.
     */
    public void setGeoJson(Geometry geometry) {
        features = Collections.singletonList(Feature.fromGeometry(geometry));
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection.features();
        features = list != null ? new ArrayList<>(list) : Collections.<Feature>emptyList();
    }

    /**
     * The features the source holds now; with a filter, those for which it gives true.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        if (filter == null) {
            return Collections.unmodifiableList(features);
        }
        List<Feature> matching = new ArrayList<>();
        for (Feature feature : features) {
            Map<String, Object> properties = new HashMap<>();
            if (feature.properties() != null) {
                for (Map.Entry<String, JsonElement> entry : feature.properties().entrySet()) {
                    properties.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : entry.getValue().toString());
                }
            }
            // Here the filter runs over every held feature, with each property value passed as a
            // string (objects and arrays as their JSON text); the SDK instead queries the features
            // in the tiles it has loaded.
            if (Boolean.TRUE.equals(filter.evaluate(properties))) {
                matching.add(feature);
            }
        }
        return matching;
    }

    public GeoJsonOptions getOptions() {
        return options;
    }
}
