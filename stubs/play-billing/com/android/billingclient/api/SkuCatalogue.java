package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Part of the Play Billing stand-in, not a class of the library: the catalogue of the stand-in
 * store, i.e. the products it sells with their prices, in the JSON form SkuDetails parses. The
 * app's premium screen sells the monthly subscriptions tier1 to tier7. Edit CATALOGUE to change
 * what the store lists; nothing else holds prices.
 */
final class SkuCatalogue {

    static final String CATALOGUE = """
            [
              {"productId": "tier1", "type": "subs", "price": "€0.99", "price_amount_micros": 990000,
               "price_currency_code": "EUR", "subscriptionPeriod": "P1M", "title": "Premium 1", "description": "Premium plan 1, billed monthly"},
              {"productId": "tier2", "type": "subs", "price": "€1.99", "price_amount_micros": 1990000,
               "price_currency_code": "EUR", "subscriptionPeriod": "P1M", "title": "Premium 2", "description": "Premium plan 2, billed monthly"},
              {"productId": "tier3", "type": "subs", "price": "€2.99", "price_amount_micros": 2990000,
               "price_currency_code": "EUR", "subscriptionPeriod": "P1M", "title": "Premium 3", "description": "Premium plan 3, billed monthly"},
              {"productId": "tier4", "type": "subs", "price": "€4.99", "price_amount_micros": 4990000,
               "price_currency_code": "EUR", "subscriptionPeriod": "P1M", "title": "Premium 4", "description": "Premium plan 4, billed monthly"},
              {"productId": "tier5", "type": "subs", "price": "€7.99", "price_amount_micros": 7990000,
               "price_currency_code": "EUR", "subscriptionPeriod": "P1M", "title": "Premium 5", "description": "Premium plan 5, billed monthly"},
              {"productId": "tier6", "type": "subs", "price": "€12.99", "price_amount_micros": 12990000,
               "price_currency_code": "EUR", "subscriptionPeriod": "P1M", "title": "Premium 6", "description": "Premium plan 6, billed monthly"},
              {"productId": "tier7", "type": "subs", "price": "€19.99", "price_amount_micros": 19990000,
               "price_currency_code": "EUR", "subscriptionPeriod": "P1M", "title": "Premium 7", "description": "Premium plan 7, billed monthly"}
            ]
            """;

    private SkuCatalogue() {
    }

    /** The catalogue entry for sku of the given type, or null when the store does not sell it. */
    static SkuDetails find(String skuType, String sku) {
        try {
            JSONArray entries = new JSONArray(CATALOGUE);
            for (int i = 0; i < entries.length(); i++) {
                SkuDetails details = new SkuDetails(entries.getJSONObject(i).toString());
                if (details.getSku().equals(sku) && details.getType().equals(skuType)) {
                    return details;
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException("The billing stand-in's catalogue is not valid JSON", e);
        }
    }
}
