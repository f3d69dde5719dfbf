package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's FillLayer (the SDK's native renderer can't run here): a layer
 * that draws the source's polygons, filled.
 */
public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
