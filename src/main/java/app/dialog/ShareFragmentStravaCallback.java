/*
 * Holds a PerformanceShareDialog as the StravaShareListener that OpenStravaDialogClickListener
 * attaches to the export form.
 */
package app.dialog;

public final class ShareFragmentStravaCallback implements StravaShareDialog.StravaShareListener {
  public final PerformanceShareDialog performanceFragment;

  public ShareFragmentStravaCallback(PerformanceShareDialog performanceFragment) {
    this.performanceFragment = performanceFragment;
  }
}
