/*
 * Toggles history chart mode 1 on each click: it deselects the mode if the altitude preference
 * flag is set and otherwise selects it.
 */
package app.history.chart;

import android.view.View;

import settings.PreferenceStore;

public final class ModeOneClickListener implements View.OnClickListener {
    public final HistoryMapChartFragment owner;

    public ModeOneClickListener(HistoryMapChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The shared static flag is read at click time, not copied earlier.
        if (PreferenceStore.historyAltitudeEnabled) {
            owner.deselectMode(1);
        } else {
            owner.selectMode(1, true);
        }
    }
}
