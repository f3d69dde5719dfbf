package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's PropertyValue (the SDK's native renderer can't run here): a
 * named style property with its value, as handed to a layer.
 */
public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
