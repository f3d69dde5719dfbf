/*
 * Boots the application class named in the manifest under Robolectric and checks what its start-up
 * leaves behind: three notification channels at low, default and high importance, the Mapbox
 * access token read from string resources, the tier-state singleton bound to the application
 * context, and the push token copied into the messaging service's static field. The token check
 * idles the main looper first, because the instance-id result is only read after queued work has
 * run.
 */
package com.privevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;

import app.tier.state.TierStateManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mapbox.mapboxsdk.Mapbox;
import com.privevex.firebase.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationClassTest {

    @Test
    public void theManifestsApplicationSetsUpChannelsMapsTokenAndTierState() {
        // RuntimeEnvironment returns the application Robolectric created from the manifest, so the
        // instanceof check confirms that the manifest names this class.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CustomApplicationClass);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel("LowIncomingNotifications").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                notifications.getNotificationChannel("IncomingNotifications").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("UrgentIncomingNotifications").getImportance());

        assertEquals(app.getString(R.string.mapbox_access_token), Mapbox.getAccessToken());
        assertSame(app, TierStateManager.getInstance().context);

        // the push token fetched at start is kept for the sign-in requests
        ShadowLooper.idleMainLooper();
        String token = FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getInstanceId().getResult().getToken();
        assertEquals(token, MyFirebaseMessagingService.token);
    }
}
