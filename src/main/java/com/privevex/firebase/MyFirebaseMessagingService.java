/*
 * Turns incoming push messages into system notifications. Each message's "msg" data value is
 * parsed as a code from 0 to 8; the code picks a text and a channel, and showNotification posts a
 * notification that opens MainMenu_Activity with that code attached. Codes 0 and 1 also refresh
 * TrackingState once tier data is loaded. fetchToken requests the instance id asynchronously, and
 * onNewToken keeps the latest token in a static field.
 */
package com.privevex.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.messaging.TokenUpdateListener;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Read and then incremented on every post, so each notification gets its own id and none
     * replaces an earlier one. It is static, so it is shared by every instance in the process and
     * restarts at 0 with the process.
     */
    public static int notificationId = 0;
    /**
     * Empty until the first onNewToken callback; fetchToken's result goes to TokenUpdateListener,
     * not here.
     */
    public static String token = "";

    /**
     * The completion callback runs on the main thread through TaskExecutors.MAIN_THREAD.
     */
    public static void fetchToken() {
        FirebaseInstanceId.getInstance(FirebaseApp.getInstance()).getInstanceId().addOnCompleteListener(TaskExecutors.MAIN_THREAD, TokenUpdateListener.INSTANCE);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with no "msg" entry in its data produces no notification and no state change.
        String firebaseMessageCode = remoteMessage.getData().get("msg");
        if (firebaseMessageCode == null) {
            return;
        }

        int firebaseMessageInt;
        try {
            // Non-numeric codes become -1, which no case matches. For example "abc" gives -1 and
            // is dropped, while "4" shows the SOS text on the urgent channel.
            firebaseMessageInt = Integer.parseInt(firebaseMessageCode);
        } catch (Exception e) {
            firebaseMessageInt = -1;
        }

        // Codes outside 0 to 8 fall through the switch and do nothing.
        switch (firebaseMessageInt) {
            case 0:
                showNotification(getString(R.string.firebase_notification_friend_request_incoming), "LowIncomingNotifications", firebaseMessageInt);
                // Without tier data, only the notification is shown and the counters are left
                // alone.
                if (TierStateManager.getInstance().hasTierData()) {
                    TrackingState.reloadFamilyFollowingCount();
                    // The count is incremented locally instead of being reloaded, so repeated
                    // messages each add one.
                    TrackingState.incomingRequestCount++;
                }
                break;
            case 1:
                showNotification(getString(R.string.firebase_notification_friend_request_accepted), "LowIncomingNotifications", firebaseMessageInt);
                if (TierStateManager.getInstance().hasTierData()) {
                    TrackingState.reloadFamilyFollowingCount();
                }
                break;
            case 2:
                showNotification(getString(R.string.firebase_notification_train_athlete), "IncomingNotifications", firebaseMessageInt);
                break;
            case 3:
                showNotification(getString(R.string.firebase_notification_train_spectator), "IncomingNotifications", firebaseMessageInt);
                break;
            case 4:
                showNotification(getString(R.string.firebase_notification_sos), "UrgentIncomingNotifications", firebaseMessageInt);
                break;
            case 5:
                showNotification(getString(R.string.firebase_notification_race_1_week), "LowIncomingNotifications", firebaseMessageInt);
                break;
            case 6:
                showNotification(getString(R.string.firebase_notification_race_1_day), "LowIncomingNotifications", firebaseMessageInt);
                break;
            case 7:
                showNotification(getString(R.string.firebase_notification_race_1_hour), "IncomingNotifications", firebaseMessageInt);
                break;
            case 8:
                showNotification(getString(R.string.firebase_notification_race_now), "UrgentIncomingNotifications", firebaseMessageInt);
                break;

        }
    }

    @Override
    public void onNewToken(String s) {
        token = s;
    }

    /**
     * The code is sent as the "FirebaseMessage" extra so the activity can react to the
     * notification that was tapped.
     */
    public final void showNotification(String message, String channelId, int firebaseMessageInt) {

        Intent intent = new Intent(this, MainMenu_Activity.class);
        intent.putExtra("FirebaseMessage", firebaseMessageInt);
        // If MainMenu_Activity is already on the stack, the activities above it are cleared and
        // the existing instance receives the intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Because the request code is fixed and FLAG_CANCEL_CURRENT is set, each new notification
        // cancels the previous pending intent. Only the newest notification's tap carries a live
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Context context = this.getApplicationContext();
        // On Android 8 and later the channel id must name an existing channel, or the notification
        // is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(getString(R.string.firebase_notification_title));
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setColor(getResources().getColor(R.color.accent));
        // high priority
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setAutoCancel(true);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The post-increment means the first notification uses id 0.
        notificationManager.notify(notificationId++, notificationBuilder.build());
    }
}
