package app.history.chart;

import android.view.View;

/**
 * Clears the map through the owner's mapHelper on every click.
 */
public final class ClearRouteClickListener implements View.OnClickListener {
    public final HistoryMapChartFragment owner;

    public ClearRouteClickListener(HistoryMapChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.mapHelper.clearMap();
    }
}
