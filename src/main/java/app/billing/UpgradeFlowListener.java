/*
 * Answers the purchase history query started by BillingManager.launchUpgrade. With at least one
 * record, it opens the billing flow for the new subscription and replaces oldSku using the first
 * record's purchase token. Otherwise it shows the purchase error on the premium screen and logs
 * the failure.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.privevex.activities.Premium_Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.common.ChartStyler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Launches the subscription upgrade flow once the purchase history of the old subscription
 * has been queried.
 */
public final class UpgradeFlowListener implements PurchaseHistoryResponseListener {
    public final BillingManager billing;
    public final SkuDetails skuDetails;
    public final String oldSku;
    public final Activity activity;

    public UpgradeFlowListener(BillingManager billing, SkuDetails skuDetails, String oldSku, Activity activity) {
        this.billing = billing;
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
        this.activity = activity;
    }

    public final void onPurchaseHistoryResponse(BillingResult result, List list) {
        // An empty history counts as failure, because there is then no token to pass to setOldSku.
        if (result.getResponseCode() == 0 && list != null && list.size() > 0) {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            ArrayList<SkuDetails> skuList = new ArrayList<>();
            skuList.add(skuDetails);
            params.setSkuDetails(skuDetails);
            String token = ((PurchaseHistoryRecord) list.get(0)).getPurchaseToken();
            params.setOldSku(oldSku, token);
            BillingFlowParams flowParams = params.build();
            // The outcome of this flow arrives through PurchaseUpdateListener, the listener
            // installed on the client.
            billing.billingClient.launchBillingFlow(activity, flowParams);
        }
        else{
            ((Premium_Activity)billing.purchaseCallback).showPurchaseError(false);
            // purchaseCallback must be the Premium_Activity set by startUpgrade for the error call
            // above to work.
            ChartStyler.w("Billing.custom.startUpgradeDowngrade_Body.NO_LAST_PURCHASE", FirebaseCrashlytics.getInstance());
        }
    }
}
