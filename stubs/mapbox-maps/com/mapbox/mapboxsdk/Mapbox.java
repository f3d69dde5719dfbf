package com.mapbox.mapboxsdk;

import java.util.UUID;

/**
 * Stand-in for the Mapbox Maps SDK's Mapbox entry point (the SDK's native renderer can't run here).
 * The SKU token that resource requests carry is made on the device: a random id, renewed once it is
 * an hour old.
 */
public final class Mapbox {

    private static final long SKU_TOKEN_LIFETIME_MS = 60L * 60L * 1000L;

    private static String skuToken;
    private static long skuTokenCreated;

    private Mapbox() {
    }

    public static synchronized String getSkuToken() {
        long now = System.currentTimeMillis();
        if (skuToken == null || now - skuTokenCreated >= SKU_TOKEN_LIFETIME_MS || now < skuTokenCreated) {
            skuToken = UUID.randomUUID().toString().replace("-", "");
            skuTokenCreated = now;
        }
        return skuToken;
    }
}
