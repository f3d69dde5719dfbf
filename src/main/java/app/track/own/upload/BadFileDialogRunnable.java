package app.track.own.upload;

import app.dialog.ConfirmDialog2;

import com.privevex.R;

/**
 * Shown on the UI thread when the picked file could not be loaded as a track.
 */
public final class BadFileDialogRunnable implements Runnable {
    public final AddTrackFragment fragment;

    public BadFileDialogRunnable(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        final AddTrackFragment fragment = this.fragment;
        fragment.dismissProgress();
        // Any open popup is dismissed before it is replaced, so only one dialog is ever shown.
        if (fragment.popupDialog != null) {
            fragment.popupDialog.S0();
            fragment.popupDialog = null;
        }
        fragment.popupDialog = new ConfirmDialog2(com.privevex.R(R.string.tracks_own_load_failed_badfile_title),
                com.privevex.R(R.string.tracks_own_load_failed_badfile_text),
                com.privevex.R(R.string.tracks_own_load_failed_badfile_ok), new ClearFocusCallback(fragment));
        fragment.popupDialog.R0(((b.b.c.h_2) fragment.context).C(), "GenericOkDialog");
    }
}
