package com.privevex.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        TierState.getInstance().reset(true);
        TrackingState.reset();
    }

    /** Delivers a push the way the messaging service receives one: data as string extras. */
    private static void push(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Intent data(String msg) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        return msg == null ? intent.putExtra("other", "1") : intent.putExtra("msg", msg);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void friendRequestPushNotifiesOpensTheMenuAndMarksTheCountersStale() {
        TierStateManager.getInstance().setPayload(new byte[12]);
        TrackingState.friendsSyncTime = System.currentTimeMillis();
        push(data("0"));

        Notification notification = posted().get(0);
        assertEquals("LowIncomingNotifications", notification.getChannelId());
        assertEquals(app.getString(R.string.firebase_notification_friend_request_incoming),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainMenu_Activity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("FirebaseMessage", -1));
        assertEquals(1, TrackingState.incomingRequestCount);
        assertEquals(0L, TrackingState.friendsSyncTime);
    }

    @Test
    public void codesPickTheirChannelsCountersNeedTierDataAndTokensAreKept() {
        TrackingState.friendsSyncTime = 5L;
        push(data("0"));
        push(data("4"));
        push(data("7"));
        push(data("abc"));
        push(data("9"));
        push(data(null));

        List<Notification> posted = posted();
        assertEquals(3, posted.size());
        assertEquals("UrgentIncomingNotifications", posted.get(1).getChannelId());
        assertEquals("IncomingNotifications", posted.get(2).getChannelId());
        assertEquals(0, TrackingState.incomingRequestCount);
        assertEquals(5L, TrackingState.friendsSyncTime);

        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh-token"));
        assertEquals("fresh-token", MyFirebaseMessagingService.token);
    }
}
