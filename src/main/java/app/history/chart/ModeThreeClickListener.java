/*
 * Toggles history chart mode 3 on each click: it deselects the mode if the heart-rate preference
 * flag is set and otherwise selects it.
 */
package app.history.chart;

import android.view.View;

import settings.PreferenceStore;

public final class ModeThreeClickListener implements View.OnClickListener {
    public final HistoryMapChartFragment owner;

    public ModeThreeClickListener(HistoryMapChartFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The shared static flag is read at click time, not copied earlier.
        if (PreferenceStore.historyHearRateEnabled) {
            owner.deselectMode(3);
        } else {
            owner.selectMode(3, true);
        }
    }
}
