/*
 * On confirm, replaces the held training menu fragment's content with a new StravaAccountFragment
 * via replaceFragment; cancelling the dialog does nothing.
 */
package app.training.menu;

import app.dialog.ConfirmDialog;
import app.performance.history.StravaAccountFragment;

public class TrainingPlansListener implements ConfirmDialog.ConfirmListener {
    public final TrainingMenuFragment fragment;

    public TrainingPlansListener(TrainingMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public void onConfirm() { fragment.replaceFragment(new StravaAccountFragment()); }

    @Override
    public void onCancel() {}
}
