package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's CannotAddLayerException (the SDK's native renderer can't run
 * here): a layer whose id is taken, or placed next to a layer that isn't there.
 */
public class CannotAddLayerException extends RuntimeException {

    public CannotAddLayerException(String message) {
        super(message);
    }
}
