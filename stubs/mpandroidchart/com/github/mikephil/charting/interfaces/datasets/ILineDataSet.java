package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (the library is not served): what LineChart reads from
 * a data set to draw it. Sizes are in pixels.
 */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();

    int getColor();

    int getFillColor();

    int getFillAlpha();

    float getLineWidth();

    float getCircleRadius();

    float getValueTextSize();

    boolean isDrawFilledEnabled();

    boolean isDrawValuesEnabled();

    boolean isDrawCirclesEnabled();

    boolean isVisible();

    LineDataSet.Mode getMode();

    YAxis.AxisDependency getAxisDependency();
}
