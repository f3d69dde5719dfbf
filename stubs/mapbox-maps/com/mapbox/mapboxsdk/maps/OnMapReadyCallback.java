package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK's OnMapReadyCallback (the SDK's native renderer can't run here):
 * told when the map view's MapboxMap can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
