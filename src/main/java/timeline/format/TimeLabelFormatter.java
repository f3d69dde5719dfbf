/*
 * Labels a chart axis with clock times: the value counts seconds after timeStart, and the sum is
 * formatted as minutes and seconds, or as hours and minutes, in the default time zone.
 */
package timeline.format;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeLabelFormatter extends ValueFormatter {

    public long startOffset;
    public SimpleDateFormat dateFormat;

    public TimeLabelFormatter(int timeStart, boolean showOnlyMinutes) {

        this.startOffset = timeStart;
        // Widened to long before multiplying, so large second counts do not overflow int when
        // converted to milliseconds.
        this.startOffset *= 1000L;

        if (showOnlyMinutes)
            dateFormat = new SimpleDateFormat("mm:ss");
        else
            dateFormat = new SimpleDateFormat("HH'h'mm");

    }

    @Override
    public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {

        // The fraction is cut before scaling: timeStart 60 and value 30.5 give 90000 ms, which
        // mm:ss shows as "01:30" in a whole-hour time zone.
        long time = (long) value;
        time *= 1000L;
        time += startOffset;

        return dateFormat.format(new Date(time));

    }

}
