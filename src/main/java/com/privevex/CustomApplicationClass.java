/*
 * Runs one-time setup when the application process starts, before any activity. It turns on crash
 * reporting on most devices, starts Mapbox with the token from resources and switches its user
 * telemetry off, and asks the messaging service for a token. It then creates three notification
 * channels of low, default and high importance, and finally initialises TierStateManager with the
 * application context.
 */
package com.privevex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mapbox.mapboxsdk.maps.TelemetryDefinition;
import app.tier.state.TierStateManager;

import com.mapbox.mapboxsdk.Mapbox;
import com.privevex.firebase.MyFirebaseMessagingService;

public final class CustomApplicationClass extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // The manufacturer match is exact and case-sensitive; on a matching device collection is
        // not set here at all.
        if (!Build.MANUFACTURER.equals("Batmobile")) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_access_token));
        TelemetryDefinition telemetry = Mapbox.getTelemetry();

        // getTelemetry can return null, so the opt-out is applied only when a telemetry object
        // exists.
        if (telemetry != null) {
            telemetry.setUserTelemetryRequestState(false);
        }

        MyFirebaseMessagingService.fetchToken();

        final Context context = this.getApplicationContext();

        // NotificationChannel needs API 26, so older devices skip this block and get no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(new NotificationChannel("LowIncomingNotifications", "Unimportant Notifications", NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel("IncomingNotifications", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("UrgentIncomingNotifications", "Urgent Notifications", NotificationManager.IMPORTANCE_HIGH));
        }

        TierStateManager.getInstance().init(this.getApplicationContext());
    }
}
