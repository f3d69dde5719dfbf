/*
 * Opens a fresh Strava export form for the share dialog on each click. The form is stored in
 * stravaDialog so the share dialog can dismiss it later, and it is given the event name as its
 * "name" argument.
 */
package app.dialog;

import android.os.Bundle;
import android.view.View;

public final class OpenStravaDialogClickListener implements View.OnClickListener {
  public final PerformanceShareDialog fragment;

  public OpenStravaDialogClickListener(PerformanceShareDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    PerformanceShareDialog shareDialog = this.fragment;
    shareDialog.stravaDialog = new StravaShareDialog();
    shareDialog.stravaDialog.listener = new ShareFragmentStravaCallback(shareDialog);
    Bundle bundle = new Bundle();
    bundle.putString("name", shareDialog.eventName);
    shareDialog.stravaDialog.setArguments(bundle);
    // The share dialog's context must be an AppCompatActivity, since its support FragmentManager
    // hosts the form under the tag "ShareStravaDialog".
    shareDialog.stravaDialog.show(((androidx.appcompat.app.AppCompatActivity)shareDialog.context).getSupportFragmentManager(), "ShareStravaDialog");
  }
}
