package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served): a vertical axis, on the left or
 * the right of the chart; data sets name the one they are plotted against.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
