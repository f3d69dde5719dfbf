package com.mapbox.android.gestures;

/**
 * Stand-in for the Mapbox gestures library's RotateGestureDetector (the Mapbox map view it serves
 * can't run here): the turn of a two-finger rotation, in degrees, since it began and since the last
 * report. The map view's touch handling feeds it.
 */
public class RotateGestureDetector {

    private float deltaSinceStart;
    private float deltaSinceLast;

    /**
     * Records a new finger angle change; the map view calls it as the fingers move.
     */
    public void update(float deltaSinceStart, float deltaSinceLast) {
        this.deltaSinceStart = deltaSinceStart;
        this.deltaSinceLast = deltaSinceLast;
    }

    public float getDeltaSinceStart() {
        return deltaSinceStart;
    }

    public float getDeltaSinceLast() {
        return deltaSinceLast;
    }
}
