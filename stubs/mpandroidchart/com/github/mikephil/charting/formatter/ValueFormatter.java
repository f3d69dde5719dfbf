package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's ValueFormatter (the library is not served): turns an axis value
 * into its label text. Subclasses override getAxisLabel; by default the value is written with at
 * most one decimal.
 */
public abstract class ValueFormatter {

    private final DecimalFormat mDefaultFormat = new DecimalFormat("0.#");

    public String getAxisLabel(float value, AxisBase axis) {
        return mDefaultFormat.format(value);
    }
}
