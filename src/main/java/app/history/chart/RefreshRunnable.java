/*
 * Each run starts a fresh ComputeStatsTask for the presenter, passing the entries that the
 * presenter holds at that moment.
 */
package app.history.chart;

public final class RefreshRunnable implements Runnable {
    public final HistoryEntryInfoFragment presenter;

    public RefreshRunnable(final HistoryEntryInfoFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        new HistoryEntryInfoFragment.ComputeStatsTask(presenter).execute(presenter.entries);
    }
}
