/*
 * Maps a range-bar pin index to a distance label: 0 gives "0m", 1 to 7 double from "100m" up to
 * "6400m", and 8 gives the infinity sign. INSTANCE is one shared formatter with no state.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;

public final class DistanceLabelFormatter implements RangeBar.PinTextFormatter {

    public static final DistanceLabelFormatter INSTANCE = new DistanceLabelFormatter();

    @Override
    public final String getText(String index) {
        String ret = "";
        // Integer.valueOf throws NumberFormatException for a non-numeric index; any number outside
        // 0 to 8 falls through and returns the empty ret.
        switch (Integer.valueOf(index)) {
            case 0:
                ret = "0m";
                break;
            case 1:
                ret = "100m";
                break;
            case 2:
                ret = "200m";
                break;
            case 3:
                ret = "400m";
                break;
            case 4:
                ret = "800m";
                break;
            case 5:
                ret = "1600m";
                break;
            case 6:
                ret = "3200m";
                break;
            case 7:
                ret = "6400m";
                break;
            case 8:
                ret = "\u221e";
                break;
        }

        return ret;
    }
}
