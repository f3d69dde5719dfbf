/*
 * Saves the event's entries as a detailed GPX file through MapUtils.saveTrackGpxDetailed. On
 * success it shows a toast and closes the share dialog; on failure it only shows a toast, leaving
 * the dialog open for another try.
 */
package app.dialog;

import android.view.View;
import android.widget.Toast;

import app.codec.MapUtils;

import com.privevex.R;

public final class SaveGpxClickListener implements View.OnClickListener {
  public final PerformanceShareDialog shareDialog;

  public SaveGpxClickListener(PerformanceShareDialog shareDialog) {
    this.shareDialog = shareDialog;
  }

  @Override
  public final void onClick(View view) {
    // eventStartTime is scaled by 1000, in the same way the share dialog turns entry times into a
    // Date.
    if (MapUtils.saveTrackGpxDetailed(this.shareDialog.context, this.shareDialog.eventName, this.shareDialog.eventStartTime * 1000L, this.shareDialog.performanceEntries, true)) {
      Toast.makeText(this.shareDialog.context, R.string.performance_share_gpx_file_saved, Toast.LENGTH_SHORT).show();
      this.shareDialog.dismiss();
    } else {
      Toast.makeText(this.shareDialog.context, R.string.performance_share_gpx_saving_failed, Toast.LENGTH_SHORT).show();
    }

  }
}
