/*
 * Shows the bad-file dialog after TrackCompressRunnable fails to load the chosen file. It hides
 * the progress indicator, replaces any open popup, and shows a ConfirmDialog2 whose confirm action
 * clears focus from the name field.
 */
package app.track.own.upload;

import app.dialog.ConfirmDialog2;

import androidx.appcompat.app.AppCompatActivity;

import com.privevex.R;

public final class BadFileDialogRunnable implements Runnable {
    public final AddTrackFragment fragment;

    public BadFileDialogRunnable(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final AddTrackFragment fragment = this.fragment;
        fragment.dismissProgress();
        // The previous popup is dismissed and nulled first, so popupDialog holds one dialog at a
        // time.
        if (fragment.popupDialog != null) {
            fragment.popupDialog.dismiss();
            fragment.popupDialog = null;
        }
        fragment.popupDialog = new ConfirmDialog2(fragment.getString(R.string.tracks_own_load_failed_badfile_title),
                fragment.getString(R.string.tracks_own_load_failed_badfile_text),
                fragment.getString(R.string.tracks_own_load_failed_badfile_ok), new ClearFocusCallback(fragment));
        // fragment.context must be an AppCompatActivity for the cast to succeed.
        fragment.popupDialog.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(), "GenericOkDialog");
    }
}
