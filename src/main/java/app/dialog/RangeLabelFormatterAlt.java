/*
 * Gives the same labels as RangeLabelFormatter: pin indexes 0 to 2 map to the three tracks search
 * value strings from FilterDialog's resources, and any other number maps to an empty label.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

public final class RangeLabelFormatterAlt implements RangeBar.PinTextFormatter {
    public final FilterDialog fragment;

    public RangeLabelFormatterAlt(FilterDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final String getText(String index) {
        // A non-numeric index throws NumberFormatException; getString needs the fragment attached
        // to a context.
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
