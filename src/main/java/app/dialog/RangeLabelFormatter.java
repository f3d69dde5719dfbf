/*
 * Turns a FilterDialog range-bar pin index into a label: indexes 0 to 2 give the three tracks
 * search value strings, and any other number gives an empty label.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

public final class RangeLabelFormatter implements RangeBar.PinTextFormatter {
    public final FilterDialog fragment;

    public RangeLabelFormatter(FilterDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final String getText(String index) {
        // Integer.valueOf throws NumberFormatException for a non-numeric index, and getString
        // needs the fragment attached to a context.
        switch (Integer.valueOf(index)) {
            case 0:
                return fragment.getString(R.string.tracks_search_values_0);
            case 1:
                return fragment.getString(R.string.tracks_search_values_1);
            case 2:
                return fragment.getString(R.string.tracks_search_values_2);
            default:
                return "";
        }
    }
}
