/*
 * Holds the edges of a map viewport; the constructor takes west, south, east, north, which differs
 * from the field order, so pass arguments by that signature.
 */
package app.map2;

public class ViewportBounds {
    public double north;
    public double west;
    public double south;
    public double east;

    public ViewportBounds(double west, double south, double east, double north) {
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
    }
}
