package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Play Billing stand-in, not a class of the library: the store side, which answers
 * unpaid. It holds no purchase when the process starts and keeps purchases in memory only, so
 * nothing the app does, no setting and no restart makes anyone paid. A purchase flow opened with
 * BillingClient.launchBillingFlow stays open (the user looking at the purchase sheet) until a
 * test answers it: completeOpenFlow records a purchase and tells the app, cancelOpenFlow tells it
 * the user cancelled. The app never calls this class.
 */
public final class PlayStoreStandIn {

    private static final class OpenFlow {
        final BillingClientImpl client;
        final SkuDetails sku;
        final String oldSku;

        OpenFlow(BillingClientImpl client, SkuDetails sku, String oldSku) {
            this.client = client;
            this.sku = sku;
            this.oldSku = oldSku;
        }
    }

    /** Recorded purchases, oldest first, as the JSON Purchase parses. */
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static OpenFlow openFlow;

    private PlayStoreStandIn() {
    }

    /** The product of the purchase flow waiting for an answer, or null when none is open. */
    public static synchronized String openFlowSku() {
        return openFlow == null ? null : openFlow.sku.getSku();
    }

    /** The subscription the open flow replaces (upgrade or downgrade), or null. */
    public static synchronized String openFlowOldSku() {
        return openFlow == null ? null : openFlow.oldSku;
    }

    /**
     * Answers the open purchase flow as paid: records a purchase of its product with the given
     * order id and purchase token, ends any subscription it replaces, and tells the app's
     * PurchasesUpdatedListener (OK with that purchase) on the main thread.
     */
    public static Purchase completeOpenFlow(String orderId, String purchaseToken) {
        OpenFlow flow;
        Purchase purchase;
        synchronized (PlayStoreStandIn.class) {
            flow = openFlow;
            if (flow == null) {
                throw new IllegalStateException("No purchase flow is open");
            }
            openFlow = null;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", orderId);
                json.put("packageName", flow.client.packageName);
                json.put("productId", flow.sku.getSku());
                json.put("type", flow.sku.getType());
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", purchaseToken);
                json.put("autoRenewing", true);
                json.put("acknowledged", false);
                if (flow.oldSku != null) {
                    for (JSONObject old : purchases) {
                        if (old.optString("productId").equals(flow.oldSku)) {
                            old.put("autoRenewing", false);
                        }
                    }
                }
                purchases.add(json);
                purchase = new Purchase(json.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        List<Purchase> list = new ArrayList<>();
        list.add(purchase);
        flow.client.tellPurchasesUpdated(BillingClientImpl.result(BillingClient.BillingResponseCode.OK, ""), list);
        return purchase;
    }

    /** Answers the open purchase flow as cancelled by the user; nothing is recorded. */
    public static void cancelOpenFlow() {
        OpenFlow flow;
        synchronized (PlayStoreStandIn.class) {
            flow = openFlow;
            openFlow = null;
        }
        if (flow == null) {
            throw new IllegalStateException("No purchase flow is open");
        }
        flow.client.tellPurchasesUpdated(BillingClientImpl.result(BillingClient.BillingResponseCode.USER_CANCELED,
                "User canceled."), null);
    }

    /** Forgets every recorded purchase and the open flow, back to the store as it starts. */
    public static synchronized void reset() {
        purchases.clear();
        openFlow = null;
    }

    static synchronized void openFlow(BillingClientImpl client, SkuDetails sku, String oldSku) {
        openFlow = new OpenFlow(client, sku, oldSku);
    }

    static synchronized void dropFlowOf(BillingClientImpl client) {
        if (openFlow != null && openFlow.client == client) {
            openFlow = null;
        }
    }

    /**
     * True when a recorded, still renewing purchase of sku exists; with a token, only the purchase
     * made with that token counts.
     */
    static synchronized boolean owns(String sku, String purchaseToken) {
        for (JSONObject json : purchases) {
            if (json.optString("productId").equals(sku) && json.optBoolean("autoRenewing")
                    && (purchaseToken == null || json.optString("purchaseToken").equals(purchaseToken))) {
                return true;
            }
        }
        return false;
    }

    /** The most recent recorded purchase of each product of the type, newest first. */
    static synchronized List<PurchaseHistoryRecord> history(String skuType) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (int i = purchases.size() - 1; i >= 0; i--) {
            JSONObject json = purchases.get(i);
            String sku = json.optString("productId");
            if (json.optString("type").equals(skuType) && !seen.contains(sku)) {
                seen.add(sku);
                try {
                    records.add(new PurchaseHistoryRecord(json.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return records;
    }
}
