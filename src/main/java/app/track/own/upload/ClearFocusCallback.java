/*
 * Confirm listener for the bad-file dialog: on confirm it only clears focus from the fragment's
 * track name field.
 */
package app.track.own.upload;

import app.dialog.ConfirmDialog2;

public final class ClearFocusCallback implements ConfirmDialog2.ConfirmListener {
    public final AddTrackFragment fragment;

    public ClearFocusCallback(final AddTrackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onConfirm() {
        this.fragment.nameEdit.clearFocus();
    }
}
