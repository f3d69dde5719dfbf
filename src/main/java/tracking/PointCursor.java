/*
 * Wraps a point list with a current index and an exhausted flag, starting at index 0 and not
 * exhausted.
 */
package tracking;

import java.util.ArrayList;

public class PointCursor {
    public ArrayList<TrackPoint> points;
    public int index = 0;
    public boolean exhausted = false;

    public PointCursor(ArrayList<TrackPoint> aPoints) {
        points = aPoints;
        index = 0;
        exhausted = false;
    }
}
