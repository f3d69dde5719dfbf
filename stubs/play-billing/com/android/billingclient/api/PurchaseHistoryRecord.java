package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's PurchaseHistoryRecord (billing 3.x): the most recent purchase
 * of a product, as BillingClient.queryPurchaseHistoryAsync reports it.
 */
public class PurchaseHistoryRecord {

    private final JSONObject parsedJson;

    PurchaseHistoryRecord(String jsonPurchaseInfo) throws JSONException {
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }
}
