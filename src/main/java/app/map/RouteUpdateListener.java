/*
 * A single-method callback for being told that a route was updated.
 */
package app.map;

public interface RouteUpdateListener {
    void onRouteUpdated();
}
