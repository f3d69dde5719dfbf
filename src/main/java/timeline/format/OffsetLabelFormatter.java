package timeline.format;

import c.d.a.a.e.d_2;

public class OffsetLabelFormatter extends d_2 {

    public long offset;

    public OffsetLabelFormatter(long offset) {
        this.offset = offset;
    }

    @Override
    public String a(float value, c.d.a.a.c.a_2 axis) {

        // Cast truncates before subtracting: offset 100 and value 30.7 give "70".
        long time = offset - (long) value;
        return Long.toString(time);

    }

}
