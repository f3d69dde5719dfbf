/*
 * Asks the owning PerformanceShareDialog for a connection request with connect set to true; the
 * dialog wraps this listener in a ClickThrottle.
 */
package app.dialog;

import android.view.View;

public final class StravaConnectClickListener implements View.OnClickListener {
  public final PerformanceShareDialog shareDialog;

  public StravaConnectClickListener(PerformanceShareDialog dialog) {
    this.shareDialog = dialog;
  }

  @Override
  public final void onClick(View view) {
    shareDialog.requestStravaConnection(true);
  }
}
