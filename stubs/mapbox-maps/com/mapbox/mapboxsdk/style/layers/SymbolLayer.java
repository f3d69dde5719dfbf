package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's SymbolLayer (the SDK's native renderer can't run here): a layer
 * that draws icons and text at the source's points.
 */
public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
