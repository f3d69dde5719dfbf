/*
 * Process-wide singleton that starts and binds a LocationBroadcastService and sends it Message
 * commands through a Messenger. start launches the service, marks it started, then binds with the
 * shared ServiceConnection. Messages sent while that bind is pending are queued and flushed in
 * order when onServiceConnected runs. pause clears serviceStarted, so no command goes out until
 * start runs again. unbind and stop release the binding and the service separately, and each
 * returns early when its flag says there is nothing to release.
 */
package app.service.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.privevex.services.LocationBroadcastService;

import java.util.ArrayList;

public class LocationBroadcastClient {
    public static LocationBroadcastClient instance;
    public Messenger messenger;
    public boolean serviceStarted = false;
    public boolean bound = false;
    public boolean binding = false;

    /**
     * Messages accepted while binding is true; they are flushed on connect and discarded on
     * disconnect.
     */
    public ArrayList<Message> pendingMessages = new ArrayList<Message>();

    /**
     * -1 initially and after stop, 0 once startService succeeds or after a successful pause.
     */
    public int state = -1;

    public static LocationBroadcastClient getInstance() {
        if(instance == null) {
            instance = new LocationBroadcastClient();
        }

        return instance;
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            binding = false;
            bound = true;

            // Send any messages that were queued when the service was not yet
            // bound.
            for(Message msg : pendingMessages) {
                try {
                    messenger.send(msg);
                } catch(RemoteException ex) {
                    // The failure is reported and the loop continues; that message is not retried.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            pendingMessages.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
            binding = false;
            bound = false;

            // Queued messages are discarded, not kept for a later rebind.
            pendingMessages.clear();
        }
    };

    /**
     * Returns true only when the message was sent or queued; it returns false when the service is
     * not started, when the client is neither bound nor binding, or when the send throws.
     */
    public final boolean sendMessage(Message msg) {
        if(!serviceStarted) {
            // Don't do anything if the service is not started.
            return false;
        }

        boolean success = false;
        if(!bound) {
            if(binding) {
                pendingMessages.add(msg);
                success = true;
            }
        } else if(messenger != null) {
            try {
                messenger.send(msg);
                success = true;
            } catch(RemoteException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        return success;
    }

    /**
     * Sends code 7; true only means the message was sent or queued, not that a location came back.
     */
    public boolean requestLocation() {
        Message msg = new Message();
        msg.what = 7;

        return sendMessage(msg);
    }

    /**
     * Returns true when the service is started and the client is either already bound or had its
     * bind request accepted by bindService. A null result from startService leaves serviceStarted
     * false, so the method returns false without binding.
     */
    public boolean start(Context ctx) {
        boolean success;

        if(serviceStarted) {
            success = true;
        } else {
            Intent intent = new Intent(ctx, LocationBroadcastService.class);
            ComponentName service = ctx.startService(intent);
            if(service != null) {
                serviceStarted = true;
                state = 0;
            }
            success = serviceStarted;
        }

        if(success) {
            if(!serviceStarted) {
                success = false;
            } else if(bound) {
                success = true;
            } else {
                // The flags are set before bindService so that messages sent while it connects are
                // queued instead of refused.
                binding = true;
                bound = false;

                Intent intent = new Intent(ctx, LocationBroadcastService.class);
                // Flags of 0 mean binding does not create the service, which startService above
                // has already done.
                success = ctx.bindService(intent, connection, 0);
            }
        }

        return success;
    }

    /**
     * Sends code 2; on success it clears serviceStarted and sets state to 0. The binding is kept.
     */
    public boolean pause() {
        Message msg = new Message();
        msg.what = 2;

        if(sendMessage(msg)) {
            state = 0;
            serviceStarted = false;
            return true;
        }
        return false;
    }

    /**
     * Clears the flags so sendMessage stops sending and queuing; the messenger stays set but is
     * never used while bound is false.
     */
    public void unbind(Context ctx) {
        if(!bound) {
            return;
        }

        binding = false;
        bound = false;
        ctx.unbindService(connection);
    }

    /**
     * After pause, serviceStarted is false, so this returns without stopping anything. The binding
     * flags are untouched, so call unbind separately.
     */
    public void stop(Context ctx) {
        if(!serviceStarted) {
            return;
        }

        Intent intent = new Intent(ctx, LocationBroadcastService.class);
        ctx.stopService(intent);

        serviceStarted = false;
        state = -1;
    }
}
