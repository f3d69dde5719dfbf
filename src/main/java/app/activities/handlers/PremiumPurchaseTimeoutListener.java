/*
 * Progress listener for a purchase server timeout: on every notification it passes an event key
 * and the Crashlytics instance to ChartStyler.w. When the premium screen is not paused, it also
 * replaces any purchase dialog with a notice built from the timed-out title, description and ok
 * strings.
 */
package app.activities.handlers;

import app.common.ChartStyler;
import app.device.packet.TransferSession;
import app.dialog.ConfirmDialog2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privevex.R;
import com.privevex.activities.Premium_Activity;

public final class PremiumPurchaseTimeoutListener implements TransferSession.ProgressListener {
    public final Premium_Activity activity;

    public PremiumPurchaseTimeoutListener(Premium_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgress(int i) {
        Premium_Activity premium_Activity = this.activity;
        // Runs before the paused check, so the timeout is logged even when no dialog is shown.
        ChartStyler.w("Billing.custom.onHasPurchase.serverTimeout", FirebaseCrashlytics.getInstance());
        if (!premium_Activity.paused) {
            premium_Activity.dismissPurchaseDialog();
            ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(premium_Activity.getString(R.string.premium_purchase_server_timed_out_tile), premium_Activity.getString(R.string.premium_purchase_server_timed_out_description), premium_Activity.getString(R.string.premium_purchase_server_timed_out_ok), null);
            // Stored on the activity so that a later dismissPurchaseDialog can close this notice.
            premium_Activity.purchaseDialog = confirmDialog2;
            confirmDialog2.show(premium_Activity.getSupportFragmentManager(), "GenericBinaryPopupFragment");
        }
    }
}
