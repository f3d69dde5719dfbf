/*
 * Confirm-dialog listener that launches Premium_Activity through the held training menu fragment
 * on confirm and ignores cancel; it behaves exactly like PremiumUpgradeFallbackListener.
 */
package app.training.menu;

import android.content.Intent;

import app.dialog.ConfirmDialog;

import com.privevex.activities.Premium_Activity;

public class PremiumUpgradeListener implements ConfirmDialog.ConfirmListener {
    public final TrainingMenuFragment fragment;
    public PremiumUpgradeListener(TrainingMenuFragment fragment) { this.fragment = fragment; }
    @Override public void onConfirm() {
        Intent i = new Intent(fragment.context, Premium_Activity.class);
        fragment.startActivity(i);
    }
    @Override public void onCancel() {}
}
