package com.mapbox.api.geocoding.v5.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Mapbox Geocoding API's GeocodingResponse (its server can't be reached here): the
 * places found for a query.
 */
public class GeocodingResponse {

    private final List<String> query;
    private final List<CarmenFeature> features;

    public GeocodingResponse(List<String> query, List<CarmenFeature> features) {
        this.query = Collections.unmodifiableList(new ArrayList<>(query));
        this.features = Collections.unmodifiableList(new ArrayList<>(features));
    }

    public String type() {
        return "FeatureCollection";
    }

    public List<String> query() {
        return query;
    }

    public List<CarmenFeature> features() {
        return features;
    }
}
