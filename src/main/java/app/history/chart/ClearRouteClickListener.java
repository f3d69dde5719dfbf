package app.history.chart;

import android.view.View;

/**
 * Zooms the owner's map to the whole track on every click.
 */
public final class ClearRouteClickListener implements View.OnClickListener {
    public final HistoryMapChartFragment owner;

    public ClearRouteClickListener(HistoryMapChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.mapHelper.zoomToTrack();
    }
}
