package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served): a labelled list of entries
 * (sorted by x) with the way LineChart draws them. Sizes are in dp.
 */
public class LineDataSet implements ILineDataSet {

    /** LINEAR joins points with straight lines; HORIZONTAL_BEZIER with curves level at each point. */
    public enum Mode {
        LINEAR, HORIZONTAL_BEZIER
    }

    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(51, 153, 204);
    private int mFillColor = Color.rgb(51, 153, 204);
    private int mFillAlpha = 85;
    private float mLineWidth = 1.5f;
    private float mCircleRadius = 4f;
    private boolean mDrawFilled = false;
    private boolean mDrawValues = true;
    private boolean mDrawCircles = true;
    private boolean mVisible = true;
    private Mode mMode = Mode.LINEAR;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> yVals, String label) {
        mEntries = yVals != null ? yVals : new ArrayList<Entry>();
        mLabel = label;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
