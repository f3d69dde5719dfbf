package com.mapbox.mapboxsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.mapbox.mapboxsdk.maps.TelemetryDefinition;

import java.util.UUID;

/**
 * Stand-in for the Mapbox Maps SDK's Mapbox entry point (the SDK's native renderer can't run here).
 * It keeps the access token the app starts it with. The SKU token that resource requests carry is
 * made on the device: a random id, renewed once it is an hour old. The user's telemetry choice is
 * kept in the SDK's shared preferences; nothing is sent anywhere.
 */
public final class Mapbox {

    private static final long SKU_TOKEN_LIFETIME_MS = 60L * 60L * 1000L;

    private static String skuToken;
    private static long skuTokenCreated;
    private static Mapbox instance;

    private final Context context;
    private final String accessToken;
    private final TelemetryDefinition telemetry;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
        this.telemetry = enabled -> {
            SharedPreferences preferences = this.context.getSharedPreferences("MapboxSharedPreferences", Context.MODE_PRIVATE);
            preferences.edit().putString("mapboxTelemetryState", enabled ? "ENABLED" : "DISABLED").apply();
        };
    }

    /**
     * The first call sets the token; later calls with another token replace it.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || accessToken != null && !accessToken.equals(instance.accessToken)) {
            instance = new Mapbox(context.getApplicationContext() != null ? context.getApplicationContext() : context, accessToken);
        }
        return instance;
    }

    /**
     * Null until getInstance has been called.
     */
    public static synchronized String getAccessToken() {
        return instance != null ? instance.accessToken : null;
    }

    /**
     * Null until getInstance has been called.
     */
    public static synchronized TelemetryDefinition getTelemetry() {
        return instance != null ? instance.telemetry : null;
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
