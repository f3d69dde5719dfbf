/*
 * When its confirm dialog is confirmed, starts Premium_Activity using the training menu fragment's
 * context and startActivity; cancelling does nothing. The fragment is fixed at construction.
 */
package app.training.menu;

import android.content.Intent;

import app.dialog.ConfirmDialog;

import com.privevex.activities.Premium_Activity;

public class PremiumUpgradeFallbackListener implements ConfirmDialog.ConfirmListener {
    public final TrainingMenuFragment fragment;
    public PremiumUpgradeFallbackListener(TrainingMenuFragment fragment) {
        this.fragment = fragment;
    }
    @Override public void onConfirm() {
        Intent i = new Intent(fragment.context, Premium_Activity.class);
        fragment.startActivity(i);
    }
    @Override public void onCancel() {}
}
