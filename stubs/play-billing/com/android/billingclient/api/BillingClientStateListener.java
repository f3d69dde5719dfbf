package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingClientStateListener (billing 3.x): told the outcome of
 * BillingClient.startConnection. The stand-in store never drops a connection by itself, so the
 * service-disconnected callback, which the project does not implement, is not part of it.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);
}
