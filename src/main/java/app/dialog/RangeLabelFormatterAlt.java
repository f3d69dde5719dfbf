package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

public final class RangeLabelFormatterAlt implements RangeBar.f_2 {
    public final FilterDialog fragment;

    public RangeLabelFormatterAlt(FilterDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final String a(String index) {
        // Same labels as RangeLabelFormatter. Non-numeric text throws NumberFormatException, and
        // indices above 2 give an empty label.
        switch (Integer.valueOf(index)) {
            case 0:
                return com.privevex.R(R.string.tracks_search_values_0);
            case 1:
                return com.privevex.R(R.string.tracks_search_values_1);
            case 2:
                return com.privevex.R(R.string.tracks_search_values_2);
            default:
                return "";
        }
    }
}
