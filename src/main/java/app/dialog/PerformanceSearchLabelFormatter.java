/*
 * Maps a range bar pin index to label text: indexes 0 to 2 give three string resources read
 * through the held FilterDialog, and any other index gives an empty label.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

import java.util.Objects;

public final class PerformanceSearchLabelFormatter implements RangeBar.PinTextFormatter {
    public final FilterDialog fragment;

    @Override
    public final String getText(String value) {
        FilterDialog filterDialog = this.fragment;
        Objects.requireNonNull(filterDialog);
        // Integer.valueOf throws NumberFormatException on text that is not a whole number; "0"
        // gives the tracks_search_values_0 string.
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

    public PerformanceSearchLabelFormatter(FilterDialog fragment) {
        this.fragment = fragment;
    }
}
