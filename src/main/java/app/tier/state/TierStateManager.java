/*
 * Singleton coordinating sign-in state, the session login token and tier data across
 * SignInManager, SessionKeyHolder, TierState and PreferenceStore, and notifying registered
 * listeners. Each update locks the object it writes: the SignInManager instance for the signed-in
 * flag, the holder for the token, the TierState instance for tier fields. Under this manager's
 * lock it then posts a notifier Runnable to every listener's Handler, so callbacks run later on
 * those threads. init must run first, because the sign-in and sign-out methods save preferences
 * through its Context.
 */
package app.tier.state;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

import app.tracking.state.TrackingState;
import settings.PreferenceStore;

public class TierStateManager {
    public static TierStateManager instance;

    /**
     * Null until init runs; it is passed to PreferenceStore.savePreferences.
     */
    public Context context;
    /**
     * Guarded by this manager's lock, which every add, remove and notification loop holds.
     */
    public ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    public static synchronized TierStateManager getInstance() {
        if(instance == null) {
            instance = new TierStateManager();
        }

        return instance;
    }

    /**
     * Restores the signed-in user's email and name, the stored login token, and the user id as
     * checksum. TierState.key is not restored, so hasTierData stays false until a new key arrives.
     */
    public void init(Context context) {
        this.context = context;

        PreferenceStore.loadPreferences(this.context);

        SignInManager signIn = SignInManager.getInstance();
        boolean signedIn;
        synchronized (signIn) {
            signedIn = PreferenceStore.googleSignedIn;
        }
        if(signedIn) {
            // accountId is not persisted, so it stays null after init.
            signIn.email = PreferenceStore.gmailEmail;
            signIn.displayName = PreferenceStore.gmailName;
        }

        // Load stored key and account information (user id).
        SessionKeyHolder.getInstance().key = PreferenceStore.loginToken;
        TierState.getInstance().checksum = PreferenceStore.userId;
    }

    /**
     * Right after init this returns the stored user id even though no key is present.
     */
    public long getChecksum() {
        TierState state = TierState.getInstance();
        synchronized (state) {
            return state.checksum;
        }
    }

    public byte[] getPayload() {
        TierState state = TierState.getInstance();
        synchronized (state) {
            return state.key;
        }
    }

    public boolean isSignedIn() {
        synchronized (SignInManager.getInstance()) {
            return PreferenceStore.googleSignedIn;
        }
    }

    public boolean hasSessionKey() {
        SessionKeyHolder holder = SessionKeyHolder.getInstance();
        synchronized (holder) {
            return holder.key != null;
        }
    }

    public boolean hasTierData() {
        return TierState.getInstance().hasKey();
    }

    /**
     * Unlike TierState.storeKey, this leaves checksum and PreferenceStore.userId unchanged;
     * refreshing lastSyncTime postpones the 23-hour resend in TierState.getInstance.
     */
    public void setPayload(byte[] payload) {
        TierState state = TierState.getInstance();
        synchronized (state) {
            state.lastSyncTime = System.currentTimeMillis();
            state.key = payload;
        }
    }

    /**
     * Posts TierChangeNotifier only if tier, level or expiry differed; slots are untouched. For
     * VIP, expiry is forced to Long.MAX_VALUE after the comparison, so a repeated call with the
     * same real expiry counts as a change again.
     */
    public void updateTierIfChanged(int tier, int level, long expiry) {
        boolean updated = false;
        TierState state = TierState.getInstance();
        synchronized (state) {
            if(state.tier != tier) {
                state.tier = tier;
                updated = true;
            }

            if(state.tierLevel != level) {
                state.tierLevel = level;
                updated = true;
            }

            if(state.expiry != expiry) {
                state.expiry = expiry;
                updated = true;
            }

            if(tier == 255) {
                // VIP always updates the expiration value.
                state.expiry = Long.MAX_VALUE;
            }
        }

        if(updated) {
            synchronized (this) {
                for(ListenerEntry listener : listeners) {
                    listener.handler.post(new TierChangeNotifier(listener));
                }
            }
        }
    }

    /**
     * Writes all four fields and notifies every listener whether or not anything changed.
     */
    public void updateTier(int tier, int level, long expiry, int slots) {
        TierState state = TierState.getInstance();
        synchronized(state) {
            state.tier = tier;
            state.tierLevel = level;
            state.expiry = expiry;
            state.slots = slots;

            if(tier == 255) {
                // VIP always updates the expiration value.
                state.expiry = Long.MAX_VALUE;
            }
        }

        synchronized (this) {
            for(ListenerEntry listener : listeners) {
                listener.handler.post(new TierUpdateNotifier(listener));
            }
        }
    }

    /**
     * A slot change posts no notification.
     */
    public void setSlots(int slots) {
        TierState state = TierState.getInstance();
        synchronized(state) {
            state.slots = slots;
        }
    }

    /**
     * renewState becomes 1 or 0, so hasRenewal returns true either way.
     */
    public void setRenewEnabled(boolean renew) {
        TierState state = TierState.getInstance();
        synchronized(state) {
            if(renew) {
                state.renewState = 1;
            } else {
                state.renewState = 0;
            }
        }
    }

    /**
     * Marks the user signed in, stores the checksum bytes as the TierState key, saves preferences
     * and posts SessionUpdateNotifier; the token in SessionKeyHolder is left as it is.
     */
    @Deprecated
    public void onSignedIn(byte[] checksum) {
        synchronized (SignInManager.getInstance()) {
            PreferenceStore.googleSignedIn = true;
        }
        TierState.getInstance().storeKey(checksum);
        PreferenceStore.savePreferences(context);

        synchronized (this) {
            for(ListenerEntry listener : listeners) {
                listener.handler.post(new SessionUpdateNotifier(listener));
            }
        }
    }

    /**
     * Same flow as onSignedIn, but it also stores the login token in memory and in PreferenceStore
     * before saving, and posts KeyUpdateNotifier; both notifiers call onSessionUpdated.
     */
    public void onSignedInWithKey(byte[] loginToken, byte[] checksum) {
        synchronized (SignInManager.getInstance()) {
            PreferenceStore.googleSignedIn = true;
        }
        SessionKeyHolder holder = SessionKeyHolder.getInstance();
        synchronized (holder) {
            holder.key = loginToken;
            PreferenceStore.loginToken = loginToken;
        }
        TierState.getInstance().storeKey(checksum);
        PreferenceStore.savePreferences(context);

        synchronized (this) {
            for(ListenerEntry listener : listeners) {
                listener.handler.post(new KeyUpdateNotifier(listener));
            }
        }
    }

    /**
     * Clears sign-in fields, the in-memory token, tier data and TrackingState. With save true the
     * stored token, signed-in flag and user id are also cleared and saved. With save false
     * PreferenceStore keeps them, so the next init restores them.
     */
    public void signOut(boolean save) {
        SignInManager.getInstance().signOut(save);
        SessionKeyHolder holder = SessionKeyHolder.getInstance();
        synchronized (holder) {
            holder.key = null;
            if(save) {
                PreferenceStore.loginToken = null;
            }
        }
        TierState.getInstance().reset(save);
        TrackingState.reset();

        if(save) {
            PreferenceStore.savePreferences(context);
        }

        synchronized (this) {
            for(ListenerEntry listener : listeners) {
                listener.handler.post(new SignedOutNotifier(listener));
            }
        }
    }

    public synchronized void addListener(TierListener listener, Handler handler) {
        listeners.add(new ListenerEntry(listener, handler));
    }

    /**
     * Removes only the first entry for this listener, so a listener added twice keeps one entry.
     */
    public synchronized void removeListener(TierListener listener) {
        for(Iterator<ListenerEntry> it = listeners.iterator(); it.hasNext(); ) {
            if(it.next().listener == listener) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Each callback runs on the Handler passed to addListener.
     */
    public interface TierListener {
        public void onSessionUpdated();
        public void onTierUpdated();
        public void onSignedOut();
    }

    public static class ListenerEntry {
        public TierListener listener;
        public Handler handler;

        public ListenerEntry(TierListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }
}
