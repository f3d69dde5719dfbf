/*
 * Maps range bar pin indexes 0 to 8 to distance labels. Indexes 1 to 7 double from 100m up to
 * 6400m, index 8 is shown as infinity, and other indexes get an empty label.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;

public final class RangeBarDistanceFormatter implements RangeBar.PinTextFormatter {
    public static final RangeBarDistanceFormatter INSTANCE = new RangeBarDistanceFormatter();

    @Override
    public final String getText(String value) {
        int defaultValue = FilterDialog.ZERO;
        // Non-numeric pin text makes Integer.valueOf throw NumberFormatException; pin "4" is 100
        // doubled three times, giving "800m".
        switch (Integer.valueOf(value).intValue()) {
            case 0:
                return "0m";
            case 1:
                return "100m";
            case 2:
                return "200m";
            case 3:
                return "400m";
            case 4:
                return "800m";
            case 5:
                return "1600m";
            case 6:
                return "3200m";
            case 7:
                return "6400m";
            case 8:
                return "∞";
            default:
                return "";
        }
    }
}
