package com.privevex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.privevex.services.LocationBroadcastService;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import observers.BundleNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AthleteNotificationHandlerTest {

    @Test
    public void aTrackingServiceBroadcastReachesTheBusObservers() {
        List<Object> seen = new ArrayList<>();
        Observer observer = (bus, bundle) -> seen.add(bundle);
        BundleNotifier.getInstance().addObserver(observer);
        try {
            // the device's sticky battery state, which the service reads when it starts
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            LocationBroadcastService service = Robolectric.buildService(LocationBroadcastService.class).create().get();
            Bundle state = new Bundle();
            state.putInt("userType", 4);
            assertTrue(service.sendBroadcastMessage(2, state));
            ShadowLooper.idleMainLooper();

            assertEquals(1, seen.size());
            assertEquals(2, ((Bundle) seen.get(0)).getInt("message"));
            assertEquals(4, ((Bundle) seen.get(0)).getInt("userType"));
        } finally {
            BundleNotifier.getInstance().deleteObserver(observer);
        }
    }
}
