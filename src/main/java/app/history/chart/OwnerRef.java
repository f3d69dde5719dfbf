/*
 * Holds the history map fragment as a FormatHolder.Callback and declares no methods of its own.
 */
package app.history.chart;

import timeline.format.FormatHolder;

public final class OwnerRef implements FormatHolder.Callback {
    public final HistoryMapChartFragment owner;

    public OwnerRef(HistoryMapChartFragment owner) {
        this.owner = owner;
    }
}
