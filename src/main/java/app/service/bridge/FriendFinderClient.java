/*
 * Process-wide singleton that forwards Message objects to a bound service through a Messenger,
 * queuing them while a bind is pending. The ServiceConnection callbacks set the messenger and the
 * bound and binding flags; on connect they flush the queue in order, and on disconnect they drop
 * it. sendMessage refuses everything while serviceStarted is false, and this class only ever sets
 * that flag to false. start and pause record the last successful request in state.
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

import com.privevex.services.FriendFinderService;

import java.util.ArrayList;

public class FriendFinderClient {
    public static FriendFinderClient instance;
    public Messenger messenger;
    public boolean serviceStarted = false;
    public boolean bound = false;
    public boolean binding = false;

    /**
     * Messages accepted while binding is true; they are sent and cleared on connect, or discarded
     * on disconnect.
     */
    public ArrayList<Message> pendingMessages = new ArrayList<Message>();

    /**
     * -1 initially and after stop, 1 after a successful start, 0 after a successful pause; start
     * uses 1 to skip resending.
     */
    public int state = -1;

    public static FriendFinderClient getInstance() {
        if(instance == null) {
            instance = new FriendFinderClient();
        }

        return instance;
    }

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each connect replaces the messenger, so later sends go to the newest binder.
            messenger = new Messenger(service);
            binding = false;
            bound = true;

            // Send any messages that were queued when the service was not yet
            // bound.
            for(Message msg : pendingMessages) {
                try {
                    messenger.send(msg);
                } catch(RemoteException ex) {
                    // A failed send is reported and skipped; the loop goes on, and the message is
                    // lost when the list is cleared.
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

            // Queued messages are not kept for a reconnect, so a sender that got true may never
            // see delivery.
            pendingMessages.clear();
        }
    };

    /**
     * Returns true when the message was sent or queued, and false when the service is not started,
     * when the client is neither bound nor binding, or when the send throws. Example:
     * serviceStarted true, bound false and binding true queues the message and returns true.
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
     * Sends code 1 only once: while state is 1 it returns true without sending, and state becomes
     * 1 only if the send or queueing succeeded.
     */
    public boolean start() {
        // Service is already started.
        if(state == 1) {
            return true;
        }

        Message msg = new Message();
        msg.what = 1;

        if(sendMessage(msg)) {
            state = 1;
            return true;
        }
        return false;
    }

    /**
     * On success it clears serviceStarted, so every later sendMessage returns false until that
     * flag is set again.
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
     * Stops the service through the Context only when it is marked started; the bound and binding
     * flags and the queue are left as they are.
     */
    public void stop(Context ctx) {
        if(!serviceStarted) {
            return;
        }

        Intent intent = new Intent(ctx, FriendFinderService.class);
        ctx.stopService(intent);

        serviceStarted = false;
        state = -1;
    }
}
