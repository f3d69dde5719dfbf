package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's SkuDetails (billing 3.x): a product as the store lists it,
 * parsed from its JSON form (keys productId, type, price, original_price, ...). The stand-in store
 * makes them from SkuCatalogue.
 */
public class SkuDetails {

    private final JSONObject parsedJson;

    SkuDetails(String jsonSkuDetails) throws JSONException {
        parsedJson = new JSONObject(jsonSkuDetails);
        if (parsedJson.optString("productId").isEmpty()) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        if (parsedJson.optString("type").isEmpty()) {
            throw new IllegalArgumentException("SkuType cannot be empty.");
        }
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    /** The formatted price with its currency sign, e.g. "€1.99". */
    public String getPrice() {
        return parsedJson.optString("price");
    }

    /** The price before any introductory discount; the price itself when there is none. */
    public String getOriginalPrice() {
        return parsedJson.has("original_price") ? parsedJson.optString("original_price") : getPrice();
    }
}
