package com.mapbox.mapboxsdk.offline;

/**
 * Stand-in for the Mapbox Maps SDK's OfflineRegionDefinition (the SDK's native renderer can't run
 * here): which style and zoom levels a region holds.
 */
public interface OfflineRegionDefinition {

    String getStyleURL();

    double getMinZoom();

    double getMaxZoom();

    float getPixelRatio();
}
