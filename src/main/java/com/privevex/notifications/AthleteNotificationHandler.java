package com.privevex.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import observers.BundleNotifier;

/**
 * Receives the broadcasts LocationBroadcastService sends (extra "bundle", holding the message
 * number under "message") and hands each bundle to the BundleNotifier observers, the open
 * tracking and main menu screens.
 */
public class AthleteNotificationHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BundleNotifier.getInstance().publishBundle(intent.getBundleExtra("bundle"));
    }
}
