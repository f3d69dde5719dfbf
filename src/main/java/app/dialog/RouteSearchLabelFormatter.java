/*
 * Returns the label for a range bar pin: 0, 1 and 2 map to three string resources through the held
 * FilterDialog, and any other value maps to an empty string.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

import java.util.Objects;

public final class RouteSearchLabelFormatter implements RangeBar.PinTextFormatter {
    public final FilterDialog fragment;

    @Override
    public final String getText(String value) {
        FilterDialog filterDialog = this.fragment;
        Objects.requireNonNull(filterDialog);
        // If the pin text is not a whole number, Integer.valueOf throws NumberFormatException; "1"
        // maps to tracks_search_values_1.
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

    public RouteSearchLabelFormatter(FilterDialog fragment) {
        this.fragment = fragment;
    }
}
