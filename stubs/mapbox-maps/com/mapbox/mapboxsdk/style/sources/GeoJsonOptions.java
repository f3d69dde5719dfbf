package com.mapbox.mapboxsdk.style.sources;

import java.util.HashMap;

/**
 * Stand-in for the Mapbox Maps SDK's GeoJsonOptions (the SDK's native renderer can't run here): the
 * options of a GeoJSON source by their style-spec names ("cluster", "clusterRadius"...).
 */
public class GeoJsonOptions extends HashMap<String, Object> {
}
