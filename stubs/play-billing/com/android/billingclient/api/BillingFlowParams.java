package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingFlowParams (billing 3.x): what a purchase flow buys
 * (one SkuDetails) and, for an upgrade or downgrade, the subscription it replaces with that
 * subscription's purchase token.
 */
public class BillingFlowParams {

    final SkuDetails skuDetails;
    final String oldSku;
    final String oldSkuPurchaseToken;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku, String oldSkuPurchaseToken) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
        this.oldSkuPurchaseToken = oldSkuPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String oldSku;
        private String oldSkuPurchaseToken;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** The subscription being replaced and the purchase token it was bought with. */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            this.oldSku = oldSku;
            this.oldSkuPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set");
            }
            return new BillingFlowParams(skuDetails, oldSku, oldSkuPurchaseToken);
        }
    }
}
