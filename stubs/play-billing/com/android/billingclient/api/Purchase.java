package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's Purchase (billing 3.x): a purchase as the store reports it,
 * parsed from its JSON form (keys productId, packageName, orderId, purchaseToken, purchaseState,
 * purchaseTime). In the stand-in only PlayStoreStandIn makes them, when a test completes a
 * purchase flow.
 */
public class Purchase {

    /** What getPurchaseState answers. */
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject parsedJson;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPackageName() {
        return parsedJson.optString("packageName");
    }

    public String getOrderId() {
        return parsedJson.optString("orderId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    /** The store's state 4 is a pending payment; every other state reads as purchased. */
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", PurchaseState.PURCHASED) == 4
                ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }
}
