/*
 * Keeps images by name, sources by id in insertion order, and layers in a list whose index is the
 * drawing order; each change that takes effect runs the onChange callback, and the owning map
 * flips the loaded flag through setLoaded.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mapbox Maps SDK's Style (the SDK's native renderer can't run here): the map's
 * images, sources and layers, the layers in drawing order (first drawn first). No tiles are
 * fetched: the style starts empty and holds what the app adds.
 */
public class Style {

    private final String uri;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Runnable onChange;
    /**
     * No method here reads this flag, so layers, sources and images can be added or removed on a
     * style that is not loaded or has been replaced, unlike the SDK, which throws
     * IllegalStateException there.
     */
    private boolean fullyLoaded;

    Style(String uri, Runnable onChange) {
        this.uri = uri;
        this.onChange = onChange;
    }

    public String getUri() {
        return uri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    void setLoaded(boolean loaded) {
        fullyLoaded = loaded;
    }

    /**
     * sdf images (tinted signed-distance fields) are kept like any other bitmap.
     */
    public void addImage(String name, Bitmap image, boolean sdf) {
        images.put(name, image);
        onChange.run();
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void removeImage(String name) {
        if (images.remove(name) != null) {
            onChange.run();
        }
    }

    /**
     * On top of all layers.
     */
    public void addLayer(Layer layer) {
        checkNewLayer(layer);
        layers.add(layer);
        onChange.run();
    }

    public void addLayerAbove(Layer layer, String above) {
        checkNewLayer(layer);
        layers.add(indexOf(above) + 1, layer);
        onChange.run();
    }

    public void addLayerBelow(Layer layer, String below) {
        checkNewLayer(layer);
        layers.add(indexOf(below), layer);
        onChange.run();
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    public boolean removeLayer(String layerId) {
        Layer layer = getLayer(layerId);
        return layer != null && removeLayer(layer);
    }

    public boolean removeLayer(Layer layer) {
        boolean removed = layers.remove(layer);
        if (removed) {
            onChange.run();
        }
        return removed;
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
        onChange.run();
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources.values());
    }

    public boolean removeSource(String sourceId) {
        Source source = sources.get(sourceId);
        return source != null && removeSource(source);
    }

    /**
     * A source that a layer still draws stays, and false is returned.
     */
    public boolean removeSource(Source source) {
        for (Layer layer : layers) {
            if (source.getId().equals(layer.getSourceId())) {
                return false;
            }
        }
        boolean removed = sources.remove(source.getId()) != null;
        if (removed) {
            onChange.run();
        }
        return removed;
    }

    private void checkNewLayer(Layer layer) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
    }

    private int indexOf(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(layerId)) {
                return i;
            }
        }
        throw new CannotAddLayerException("Could not find layer " + layerId);
    }

    /**
     * Stand-in for Style.Builder: the style's URI.
     */
    public static class Builder {

        private String styleUri;

        public Builder fromUri(String uri) {
            this.styleUri = uri;
            return this;
        }

        public String getUri() {
            return styleUri;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
