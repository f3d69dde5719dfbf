/*
 * Gives a range bar pin its label: index 0, 1 or 2 selects one of three string resources via the
 * held FilterDialog, and every other index yields an empty string.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

import java.util.Objects;

public final class TracksSearchLabelFormatter implements RangeBar.PinTextFormatter {
    public final FilterDialog fragment;

    @Override
    public final String getText(String value) {
        FilterDialog filterDialog = this.fragment;
        Objects.requireNonNull(filterDialog);
        // Integer.valueOf throws NumberFormatException unless the pin text is a whole number; "2"
        // selects the tracks_search_values_2 string.
        switch (Integer.valueOf(value).intValue()) {
            case 0:
                return filterDialog.getString(R.string.tracks_search_values_0);
            case 1:
                return filterDialog.getString(R.string.tracks_search_values_1);
            case 2:
                return filterDialog.getString(R.string.tracks_search_values_2);
            default:
                return "";
        }
    }

    public TracksSearchLabelFormatter(FilterDialog fragment) {
        this.fragment = fragment;
    }
}
