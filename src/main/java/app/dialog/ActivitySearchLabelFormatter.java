/*
 * Turns a range bar pin index into its label: indexes 0, 1 and 2 map to three string resources
 * read through the held FilterDialog, and any other index gets an empty label.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

import java.util.Objects;

public final class ActivitySearchLabelFormatter implements RangeBar.PinTextFormatter {
    public final FilterDialog fragment;

    @Override
    public final String getText(String value) {
        FilterDialog filterDialog = this.fragment;
        Objects.requireNonNull(filterDialog);
        // Integer.valueOf throws NumberFormatException if the pin text is not a whole number; pin
        // text "1" returns the tracks_search_values_1 string.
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

    public ActivitySearchLabelFormatter(FilterDialog fragment) {
        this.fragment = fragment;
    }
}
