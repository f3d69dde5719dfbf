package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK's UiSettings (the SDK's native renderer can't run here): which
 * map ornaments the view shows. The compass is drawn by MapView while enabled and the map is
 * turned away from north.
 */
public class UiSettings {

    private final Runnable onChange;
    private boolean compassEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
        onChange.run();
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
