package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK's TelemetryDefinition (the SDK's native renderer can't run
 * here): whether the user lets the map report usage.
 */
public interface TelemetryDefinition {
    void setUserTelemetryRequestState(boolean enabled);
}
