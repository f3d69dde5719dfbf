/*
 * Runnable posted to a listener's Handler after sign-in with a login token; it calls
 * onSessionUpdated on that Handler's thread.
 */
package app.tier.state;

public final class KeyUpdateNotifier implements Runnable {
    public final TierStateManager.ListenerEntry entry;

    public KeyUpdateNotifier(TierStateManager.ListenerEntry listenerEntry) {
        this.entry = listenerEntry;
    }

    @Override
    public final void run() {
        entry.listener.onSessionUpdated();
    }
}
