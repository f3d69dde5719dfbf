/*
 * Turns range-bar pin indices 0 to 2 into the labels tracks_search_values_0 to _2, read through
 * the FilterDialog. Any other index gives an empty label.
 */
package app.dialog;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;

public final class TracksValuesLabelFormatter implements RangeBar.PinTextFormatter {
  public final FilterDialog fragment;

  public TracksValuesLabelFormatter(FilterDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public final String getText(String value) {
    FilterDialog dialog = this.fragment;

    String label;
    // Integer.valueOf throws NumberFormatException for a non-numeric pin value; e.g. "0" gives
    // tracks_search_values_0 and "-1" gives "".
    switch(Integer.valueOf(value)) {
      case 0:
        label = dialog.getString(R.string.tracks_search_values_0);
        break;
      case 1:
        label = dialog.getString(R.string.tracks_search_values_1);
        break;
      case 2:
        label = dialog.getString(R.string.tracks_search_values_2);
        break;
      default:
        label = "";
    }

    return label;
  }
}
