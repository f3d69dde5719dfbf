package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (billing 3.x): told the outcome of a
 * purchase flow started with BillingClient.launchBillingFlow (see PlayStoreStandIn for who answers
 * it here).
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
