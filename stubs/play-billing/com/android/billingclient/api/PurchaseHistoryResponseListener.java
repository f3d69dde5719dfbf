package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's PurchaseHistoryResponseListener (billing 3.x): receives the
 * answer of BillingClient.queryPurchaseHistoryAsync.
 */
public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
