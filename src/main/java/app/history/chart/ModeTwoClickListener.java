/*
 * Toggles history chart mode 2 on each click: it deselects the mode if the speed preference flag
 * is set and otherwise selects it.
 */
package app.history.chart;

import android.view.View;

import settings.PreferenceStore;

public final class ModeTwoClickListener implements View.OnClickListener {
    public final HistoryMapChartFragment owner;

    public ModeTwoClickListener(HistoryMapChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The shared static flag is read at click time, not copied earlier.
        if (PreferenceStore.historySpeedEnabled) {
            owner.deselectMode(2);
        } else {
            owner.selectMode(2, true);
        }
    }
}
