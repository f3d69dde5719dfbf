/*
 * Holds a PerformanceShareDialog as a MapViewHelper.MapCameraListener and declares no callbacks of
 * its own.
 */
package app.dialog;

import app.map2.MapViewHelper;

public final class RouteMapCallbackAdapter implements MapViewHelper.MapCameraListener {
  public final PerformanceShareDialog shareDialog;

  public RouteMapCallbackAdapter(PerformanceShareDialog dialog) {
    this.shareDialog = dialog;
  }
}
