/*
 * Turns a range bar pin index into a label: 0, 1 and 2 give three string resources fetched through
 * the held FilterDialog, and every other index gives an empty string.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

import java.util.Objects;

public final class HistorySearchLabelFormatter implements RangeBar.PinTextFormatter {
    public final FilterDialog fragment;

    @Override
    public final String getText(String value) {
        FilterDialog filterDialog = this.fragment;
        Objects.requireNonNull(filterDialog);
        // Non-numeric pin text makes Integer.valueOf throw NumberFormatException; "2" yields the
        // tracks_search_values_2 string.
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

    public HistorySearchLabelFormatter(FilterDialog fragment) {
        this.fragment = fragment;
    }
}
