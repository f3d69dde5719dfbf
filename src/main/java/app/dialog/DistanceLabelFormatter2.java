/*
 * Turns range-bar pin indices into distance labels: 0 gives "0km", 1 to 7 double from 5km up to
 * 320km, and 8 gives "∞".
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;

public final class DistanceLabelFormatter2 implements RangeBar.PinTextFormatter {
  public static final DistanceLabelFormatter2 INSTANCE = new DistanceLabelFormatter2();

  @Override
  public final String getText(String value) {
    String label;
    // The pin value must be a decimal integer, otherwise Integer.valueOf throws
    // NumberFormatException; e.g. "4" gives "40km", and an out-of-range "9" gives an empty label.
    switch(Integer.valueOf(value)) {
      case 0:
        label = "0km";
        break;
      case 1:
        label = "5km";
        break;
      case 2:
        label = "10km";
        break;
      case 3:
        label = "20km";
        break;
      case 4:
        label = "40km";
        break;
      case 5:
        label = "80km";
        break;
      case 6:
        label = "160km";
        break;
      case 7:
        label = "320km";
        break;
      case 8:
        label = "∞";
        break;
      default:
        label = "";
    }

    return label;
  }
}
