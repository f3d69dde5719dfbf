package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served): a labelled list of entries
 * (sorted by x) with the way LineChart draws them. As in the library, sizes are set in dp and kept
 * (and returned) in pixels.
 */
public class LineDataSet implements ILineDataSet {

    /**
     * LINEAR joins points with straight lines; STEPPED with a horizontal then a vertical step;
     * HORIZONTAL_BEZIER with curves level at each point.
     */
    public enum Mode {
        LINEAR, STEPPED, HORIZONTAL_BEZIER
    }

    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(51, 153, 204);
    private int mFillColor = Color.rgb(51, 153, 204);
    private int mFillAlpha = 85;
    private float mLineWidth = 2.5f;
    private float mCircleRadius = 8f;
    private float mValueTextSize = 17f;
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

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /** Alpha of the fill below the line, 0 (clear) to 255 (opaque). */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    /** Line width in dp, kept within 0..10 dp. */
    public void setLineWidth(float width) {
        width = Math.max(0f, Math.min(10f, width));
        mLineWidth = Utils.convertDpToPixel(width);
    }

    /** Circle radius in dp; below 1 dp the radius stays as it was. */
    public void setCircleRadius(float radius) {
        if (radius >= 1f) {
            mCircleRadius = Utils.convertDpToPixel(radius);
        } else {
            Log.e("LineDataSet", "Circle radius cannot be < 1");
        }
    }

    /** Size of the value labels in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = Utils.convertDpToPixel(size);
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
    public float getValueTextSize() {
        return mValueTextSize;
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
