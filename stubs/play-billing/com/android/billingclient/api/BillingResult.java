package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingResult (billing 3.x): the response code of a billing
 * call (see BillingClient.BillingResponseCode) and a message for developers.
 */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
