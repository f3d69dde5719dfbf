package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's LineLayer (the SDK's native renderer can't run here): a layer
 * that draws the source's lines.
 */
public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
