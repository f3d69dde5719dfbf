/*
 * Runnable posted to each listener's Handler on sign-out; it calls onSignedOut on that Handler's
 * thread.
 */
package app.tier.state;

public final class SignedOutNotifier implements Runnable {
    public final TierStateManager.ListenerEntry entry;

    public SignedOutNotifier(TierStateManager.ListenerEntry listenerEntry) {
        this.entry = listenerEntry;
    }

    @Override
    public final void run() {
        entry.listener.onSignedOut();
    }
}
