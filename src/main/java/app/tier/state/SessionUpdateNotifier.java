/*
 * Runnable posted to a listener's Handler by onSignedIn; it calls onSessionUpdated on that
 * Handler's thread.
 */
package app.tier.state;

public final class SessionUpdateNotifier implements Runnable {
    public final TierStateManager.ListenerEntry entry;

    @Override
    public final void run() {
        entry.listener.onSessionUpdated();
    }

    public SessionUpdateNotifier(TierStateManager.ListenerEntry listenerEntry) {
        this.entry = listenerEntry;
    }
}
