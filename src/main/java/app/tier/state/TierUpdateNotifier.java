/*
 * Runnable posted by updateTier after every tier write, changed or not; it calls onTierUpdated on
 * the listener's Handler thread.
 */
package app.tier.state;

public final class TierUpdateNotifier implements Runnable {
    public final TierStateManager.ListenerEntry entry;

    public TierUpdateNotifier(TierStateManager.ListenerEntry listenerEntry) {
        this.entry = listenerEntry;
    }

    @Override
    public final void run() {
        entry.listener.onTierUpdated();
    }
}
