/*
 * Labels a chart axis with offset minus the value truncated toward zero; offset 100 and value 30.7
 * give "70".
 */
package timeline.format;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class OffsetLabelFormatter extends ValueFormatter {

    public long offset;

    public OffsetLabelFormatter(long offset) {
        this.offset = offset;
    }

    @Override
    public String getAxisLabel(float value, com.github.mikephil.charting.components.AxisBase axis) {

        long time = offset - (long) value;
        return Long.toString(time);

    }

}
