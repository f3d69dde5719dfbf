/*
 * Fields shared by position records and rider snapshots; index and sequence start at -1, heading
 * at 0.
 */
package app.ride;

import app.map2.LatLngPoint;

public class RideSample {
    public int trackIndex;
    public int sequence;
    public float accuracy;
    public float heading;
    public LatLngPoint point;

    public RideSample() {
        trackIndex = -1;
        sequence = -1;
        heading = 0.0f;
        point = new LatLngPoint();
    }
}
