package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's LayoutPropertyValue (the SDK's native renderer can't run here):
 * a property that places a layer's features (line-join, icon-image...).
 */
public class LayoutPropertyValue<T> extends PropertyValue<T> {

    public LayoutPropertyValue(String name, T value) {
        super(name, value);
    }
}
