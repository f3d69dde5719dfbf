package com.mapbox.mapboxsdk.style.sources;

/**
 * Stand-in for the Mapbox Maps SDK's Source (the SDK's native renderer can't run here): the data a
 * layer draws, under an id.
 */
public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
