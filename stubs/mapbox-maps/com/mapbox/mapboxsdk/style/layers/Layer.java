package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK's Layer (the SDK's native renderer can't run here): an id, the
 * source it draws and its style properties by name.
 */
public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * A later value for the same property replaces the earlier one.
     */
    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
    }

    /**
     * The value set for the property, or null when none was set.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }
}
