/*
 * Runnable posted by updateTierIfChanged when tier, level or expiry differ; it calls onTierUpdated
 * on the listener's Handler thread.
 */
package app.tier.state;

public final class TierChangeNotifier implements Runnable {
    public final TierStateManager.ListenerEntry entry;

    public TierChangeNotifier(TierStateManager.ListenerEntry listenerEntry) {
        this.entry = listenerEntry;
    }

    @Override
    public final void run() {
        entry.listener.onTierUpdated();
    }
}
