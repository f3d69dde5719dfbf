package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's SkuDetailsResponseListener (billing 3.x): receives the
 * answer of BillingClient.querySkuDetailsAsync.
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
