package app.billing;

import android.app.Activity;

import c.a.a.a.d_2;
import c.a.a.a.e_2;

import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.privevex.activities.Premium_Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import shared.util.ChartStyler;

/**
 * Launches the subscription upgrade flow once the purchase history of the old subscription
 * has been queried.
 */
public final class UpgradeFlowListener {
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

    /**
     * Only the first history record is treated as the old purchase. A failed query or an empty
     * history shows the purchase error instead, so purchaseCallback must be a Premium_Activity.
     */
    public final void onPurchaseHistory(e_2 result, List list) {
        if (result.a == 0 && list != null && list.size() > 0) {
            d_2.a_2 params = new d_2.a_2(null);
            ArrayList<SkuDetails> skuList = new ArrayList<>();
            skuList.add(skuDetails);
            params.c = skuList;
            JSONObject purchaseJson = ((PurchaseHistoryRecord) list.get(0)).c;
            // The token is read from "token", falling back to "purchaseToken" when that key is
            // absent.
            String token = purchaseJson.optString("token",
                    purchaseJson.optString("purchaseToken"));
            params.a = oldSku;
            params.b = token;
            d_2 flowParams = params.a();
            billing.billingClient.a(activity, flowParams);
        }
        else{
            ((Premium_Activity)billing.purchaseCallback).showPurchaseError(false);
            ChartStyler.w("Billing.custom.startUpgradeDowngrade_Body.NO_LAST_PURCHASE", c.e.c.h.d_2.a());
        }
    }
}
