package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's PaintPropertyValue (the SDK's native renderer can't run here):
 * a property that colours a layer's features (line-color, line-width...).
 */
public class PaintPropertyValue<T> extends PropertyValue<T> {

    public PaintPropertyValue(String name, T value) {
        super(name, value);
    }
}
