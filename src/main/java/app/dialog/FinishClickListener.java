/*
 * Click listener that dismisses the held StravaShareDialog, whichever view was clicked.
 */
package app.dialog;

import android.view.View;

public final class FinishClickListener implements View.OnClickListener {
    public final StravaShareDialog dialog;

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }

    public FinishClickListener(StravaShareDialog dialog) {
        this.dialog = dialog;
    }
}
