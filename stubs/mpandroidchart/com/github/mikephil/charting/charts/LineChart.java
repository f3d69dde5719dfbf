package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart's LineChart (the library is not served): a View holding its line
 * data, x axis, left and right y axes, legend and description. It draws each visible data set
 * against its y axis as a line (straight or horizontally curved, optionally filled below, with
 * circles and value labels), plus axis labels from the axes' formatters, grid lines and the legend.
 * As in the library, the data's value ranges are taken in setData and notifyDataSetChanged, so
 * callers that change entries or data sets call notifyDataSetChanged(), and invalidate() after any
 * change. A marker can be set; the markers of this project draw nothing.
 */
public class LineChart extends View {

    private static final int GRID_COLOR = Color.rgb(210, 210, 210);
    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int AXIS_COLOR = Color.GRAY;
    private static final int TEXT_COLOR = Color.DKGRAY;

    /**
     * The description is only held and nothing here draws it, while the library draws an enabled
     * description's text in the bottom-right corner.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean mDrawGridBackground = false;
    private LineData mData;
    private IMarker mMarker;
    /** x, left y and right y spans of the visible data ({min, max}, min > max for none). */
    private float[] mDataX = {Float.MAX_VALUE, -Float.MAX_VALUE};
    private float[] mDataLeft = {Float.MAX_VALUE, -Float.MAX_VALUE};
    private float[] mDataRight = {Float.MAX_VALUE, -Float.MAX_VALUE};

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mValueFormat = new DecimalFormat("0.#");

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /** Takes the value ranges of the data again, after entries or data sets have changed. */
    public void notifyDataSetChanged() {
        mDataX = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE};
        mDataLeft = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE};
        mDataRight = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE};
        if (mData == null) {
            return;
        }
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isVisible()) {
                continue;
            }
            float[] y = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mDataRight : mDataLeft;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                mDataX[0] = Math.min(mDataX[0], e.getX());
                mDataX[1] = Math.max(mDataX[1], e.getX());
                y[0] = Math.min(y[0], e.getY());
                y[1] = Math.max(y[1], e.getY());
            }
        }
    }

    /**
     * The marker is only stored: nothing here handles touches, highlights an entry or draws the
     * marker, which the library does for a highlighted entry.
     */
    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public LineData getData() {
        return mData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float pad = 4f * dp;
        mTextPaint.setTextSize(10f * dp);
        mTextPaint.setColor(TEXT_COLOR);
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        float textHeight = mTextPaint.getFontSpacing();

        float[] xRange = xRange();
        float[] leftRange = yRange(mAxisLeft);
        float[] rightRange = yRange(mAxisRight);
        float[] xLabels = labelValues(mXAxis, xRange[0], xRange[1]);
        float[] leftLabels = labelValues(mAxisLeft, leftRange[0], leftRange[1]);
        float[] rightLabels = labelValues(mAxisRight, rightRange[0], rightRange[1]);
        boolean xLabelsShown = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        // Only TOP puts the labels above the plot; the library's TOP_INSIDE, BOTTOM_INSIDE and
        // BOTH_SIDED positions all end up below it here.
        boolean xOnTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        boolean legendShown = mLegend.isEnabled() && hasLabelledDataSet();

        float left = getPaddingLeft() + pad;
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            left += maxLabelWidth(mAxisLeft, leftLabels) + pad;
        }
        float right = getWidth() - getPaddingRight() - pad;
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            right -= maxLabelWidth(mAxisRight, rightLabels) + pad;
        }
        float top = getPaddingTop() + pad + textHeight / 2f;
        float bottom = getHeight() - getPaddingBottom() - pad - textHeight / 2f;
        if (xLabelsShown && xOnTop) {
            top += textHeight + pad;
        } else if (xLabelsShown) {
            bottom -= textHeight + pad;
        }
        if (legendShown) {
            bottom -= textHeight + pad;
        }
        if (right <= left || bottom <= top) {
            return;
        }

        if (mDrawGridBackground) {
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(left, top, right, bottom, mLinePaint);
        }

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(1f * dp / 2f);
        mLinePaint.setColor(GRID_COLOR);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            for (float v : xLabels) {
                float x = toPixel(v, xRange, left, right);
                canvas.drawLine(x, top, x, bottom, mLinePaint);
            }
        }
        drawHorizontalGrid(canvas, mAxisLeft, leftLabels, leftRange, left, top, right, bottom);
        drawHorizontalGrid(canvas, mAxisRight, rightLabels, rightRange, left, top, right, bottom);

        mLinePaint.setColor(AXIS_COLOR);
        if (mXAxis.isEnabled()) {
            float y = xOnTop ? top : bottom;
            canvas.drawLine(left, y, right, y, mLinePaint);
        }
        if (mAxisLeft.isEnabled()) {
            canvas.drawLine(left, top, left, bottom, mLinePaint);
        }
        if (mAxisRight.isEnabled()) {
            canvas.drawLine(right, top, right, bottom, mLinePaint);
        }

        canvas.save();
        canvas.clipRect(left, top - pad, right, bottom + pad);
        for (ILineDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) {
                continue;
            }
            float[] yRange = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            drawDataSet(canvas, set, xRange, yRange, left, top, right, bottom);
        }
        canvas.restore();

        if (xLabelsShown) {
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            float baseline = xOnTop ? top - pad - mTextPaint.descent() : bottom + pad - mTextPaint.ascent();
            for (float v : xLabels) {
                String label = mXAxis.getValueFormatter().getAxisLabel(v, mXAxis);
                float width = mTextPaint.measureText(label);
                float x = toPixel(v, xRange, left, right) - width / 2f;
                // keep the first and last labels inside the view
                x = Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight() - width, x));
                // The clamp applies to every label here, whereas the library shifts the first and
                // last labels only when the XAxis has avoidFirstLastClipping enabled.
                canvas.drawText(label, x, baseline, mTextPaint);
            }
        }
        drawYLabels(canvas, mAxisLeft, leftLabels, leftRange, top, bottom, left - pad, Paint.Align.RIGHT);
        drawYLabels(canvas, mAxisRight, rightLabels, rightRange, top, bottom, right + pad, Paint.Align.LEFT);

        if (legendShown) {
            // The legend always runs left to right along the bottom here, whatever alignment or
            // orientation the Legend is given; the library honours those settings.
            drawLegend(canvas, getHeight() - getPaddingBottom() - pad, textHeight, pad);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float[] xRange, float[] yRange,
                             float left, float top, float right, float bottom) {
        Path path = new Path();
        int count = set.getEntryCount();
        float firstX = 0f;
        float prevX = 0f;
        float prevY = 0f;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toPixel(e.getX(), xRange, left, right);
            float y = bottom - (e.getY() - yRange[0]) / (yRange[1] - yRange[0]) * (bottom - top);
            if (i == 0) {
                path.moveTo(x, y);
                firstX = x;
            } else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (prevX + x) / 2f;
                path.cubicTo(midX, prevY, midX, y, x, y);
            } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                path.lineTo(x, prevY);
                path.lineTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            // The fill always reaches the plot's bottom edge; the library's default fill formatter
            // stops it at zero when the set has values on both sides of zero.
            fill.lineTo(prevX, bottom);
            fill.lineTo(firstX, bottom);
            fill.close();
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(set.getFillColor());
            mLinePaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mLinePaint);
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(set.getColor());
        mLinePaint.setStrokeWidth(set.getLineWidth());
        if (set.getLineWidth() > 0f) {
            canvas.drawPath(path, mLinePaint);
        }

        if (!set.isDrawCirclesEnabled() && !set.isDrawValuesEnabled()) {
            return;
        }
        mLinePaint.setStyle(Paint.Style.FILL);
        float textSize = mTextPaint.getTextSize();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(set.getValueTextSize());
        float radius = set.isDrawCirclesEnabled() ? set.getCircleRadius() : 0f;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toPixel(e.getX(), xRange, left, right);
            float y = bottom - (e.getY() - yRange[0]) / (yRange[1] - yRange[0]) * (bottom - top);
            if (set.isDrawCirclesEnabled()) {
                // Circles take the line's colour and have no hole; the library paints them in the
                // set's circle colours and, by default, with a hole.
                canvas.drawCircle(x, y, radius, mLinePaint);
            }
            if (set.isDrawValuesEnabled()) {
                // Values always go through the fixed 0.# pattern in the chart's text colour; the
                // library uses the set's value formatter and value text colour.
                canvas.drawText(mValueFormat.format(e.getY()), x, y - radius - mTextPaint.descent(), mTextPaint);
            }
        }
        mTextPaint.setTextSize(textSize);
    }

    private void drawHorizontalGrid(Canvas canvas, YAxis axis, float[] labels, float[] range,
                                    float left, float top, float right, float bottom) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        for (float v : labels) {
            float y = bottom - (v - range[0]) / (range[1] - range[0]) * (bottom - top);
            canvas.drawLine(left, y, right, y, mLinePaint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] labels, float[] range,
                             float top, float bottom, float x, Paint.Align align) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        mTextPaint.setTextAlign(align);
        float centre = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
        for (float v : labels) {
            float y = bottom - (v - range[0]) / (range[1] - range[0]) * (bottom - top);
            canvas.drawText(axis.getValueFormatter().getAxisLabel(v, axis), x, y + centre, mTextPaint);
        }
    }

    private void drawLegend(Canvas canvas, float baseline, float textHeight, float pad) {
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mLinePaint.setStyle(Paint.Style.FILL);
        float box = textHeight * 0.6f;
        float x = getPaddingLeft() + pad;
        for (ILineDataSet set : mData.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            mLinePaint.setColor(set.getColor());
            canvas.drawRect(x, baseline - box, x + box, baseline, mLinePaint);
            x += box + pad;
            canvas.drawText(label, x, baseline, mTextPaint);
            x += mTextPaint.measureText(label) + 3f * pad;
        }
    }

    private boolean hasLabelledDataSet() {
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private float maxLabelWidth(AxisBase axis, float[] labels) {
        float width = 0f;
        for (float v : labels) {
            width = Math.max(width, mTextPaint.measureText(axis.getValueFormatter().getAxisLabel(v, axis)));
        }
        return width;
    }

    private static float toPixel(float x, float[] xRange, float left, float right) {
        return left + (x - xRange[0]) / (xRange[1] - xRange[0]) * (right - left);
    }

    /** x span of the visible data, or the axis' own minimum/maximum where set. */
    private float[] xRange() {
        return fitRange(mXAxis, mDataX[0], mDataX[1], 0f);
    }

    /** y span of the visible data plotted against this axis with 10 % room at each end, or the axis' own minimum/maximum where set. */
    private float[] yRange(YAxis axis) {
        float[] data = axis.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mDataRight : mDataLeft;
        return fitRange(axis, data[0], data[1], 0.1f);
    }

    private static float[] fitRange(AxisBase axis, float min, float max, float space) {
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        float room = (max - min) * space;
        min = axis.isAxisMinCustom() ? axis.getAxisMinimum() : min - room;
        max = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : max + room;
        if (max <= min) {
            if (axis.isAxisMaxCustom() && !axis.isAxisMinCustom()) {
                min = max - 1f;
            } else {
                max = min + 1f;
            }
        }
        return new float[]{min, max};
    }

    /**
     * Values to label: with forced labels exactly the label count, evenly from min to max;
     * otherwise round steps (1, 2 or 5 times a power of ten) giving about the label count.
     */
    private static float[] labelValues(AxisBase axis, float min, float max) {
        int count = axis.getLabelCount();
        if (axis.isForceLabelsEnabled()) {
            float[] values = new float[count];
            float step = (max - min) / (count - 1);
            for (int i = 0; i < count; i++) {
                values[i] = min + i * step;
            }
            return values;
        }
        double raw = (max - min) / (double) count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normal = raw / magnitude;
        // The library instead rounds the raw step to one significant digit and raises only digits
        // above 5 to the next power of ten, so its steps can also be 3 or 4 times a power of ten.
        double step = (normal > 5 ? 10 : normal > 2 ? 5 : normal > 1 ? 2 : 1) * magnitude;
        double first = Math.ceil(min / step) * step;
        int n = Math.max(0, (int) Math.floor((max - first) / step + 1e-6) + 1);
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }
}
