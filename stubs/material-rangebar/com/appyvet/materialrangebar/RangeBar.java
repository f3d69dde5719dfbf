package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for material-rangebar's RangeBar (com.appyvet:material-rangebar, not served here): a
 * horizontal bar of ticks running from tickStart to tickEnd in steps of tickInterval, with a left and
 * a right pin standing on tick indices (left never past right). The pins are placed by index or
 * dragged to the nearest tick; every placement is reported to the change listener with both indices
 * and both tick values, and each pin shows its value as the pin text formatter renders it.
 * The ticks come from the layout attributes mrb_tickStart, mrb_tickEnd and mrb_tickInterval
 * (res-auto namespace; declared in the app's res/values/attrs_dialog.xml). With mrb_rangeBar set to
 * false the bar is a one-value slider: only the right pin is shown and moved, and the left pin
 * stays on the first tick.
 */
public class RangeBar extends View {

    /** Told when a drag starts, when it ends, and whenever the pins are placed. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    /** Turns a pin's tick value, as text, into the text shown on the pin. */
    public interface PinTextFormatter {
        String getText(String value);
    }

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private float tickInterval = 1f;
    private boolean rangeBar = true;
    private int leftIndex;
    private int rightIndex;
    private PinTextFormatter pinTextFormatter;
    private OnRangeBarChangeListener listener;
    /** -1 while no pin is dragged, 0 for the left pin, 1 for the right one. */
    private int draggedPin = -1;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            tickStart = attrs.getAttributeFloatValue(APP_NS, "mrb_tickStart", tickStart);
            tickEnd = attrs.getAttributeFloatValue(APP_NS, "mrb_tickEnd", tickEnd);
            tickInterval = attrs.getAttributeFloatValue(APP_NS, "mrb_tickInterval", tickInterval);
            rangeBar = attrs.getAttributeBooleanValue(APP_NS, "mrb_rangeBar", rangeBar);
        }
        if (tickInterval <= 0f || tickEnd < tickStart) {
            throw new IllegalArgumentException("tickStart " + tickStart + ", tickEnd " + tickEnd
                    + " and tickInterval " + tickInterval + " make no ticks");
        }
        rightIndex = getTickCount() - 1;
        float density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.GRAY);
        barPaint.setStrokeWidth(2f * density);
        pinPaint.setColor(Color.rgb(0x00, 0x96, 0x88));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * density);
    }

    private int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setPinTextFormatter(PinTextFormatter formatter) {
        this.pinTextFormatter = formatter;
        invalidate();
    }

    /**
     * Puts the pins on the given tick indices and tells the listener. Indices outside the ticks,
     * or a left index past the right one, throw IllegalArgumentException. A one-value slider
     * keeps its left pin on the first tick.
     */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex < 0 || rightPinIndex >= getTickCount() || leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Pin index left " + leftPinIndex + ", or right "
                    + rightPinIndex + " is out of bounds of " + getTickCount() + " ticks");
        }
        placePins(rangeBar ? leftPinIndex : 0, rightPinIndex);
    }

    private void placePins(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, valueAt(leftIndex),
                    valueAt(rightIndex));
        }
    }

    /** The tick value at an index as text: "3" for a whole number, "2.5" otherwise. */
    private String valueAt(int index) {
        float value = tickStart + index * tickInterval;
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    private String pinText(int index) {
        String value = valueAt(index);
        return pinTextFormatter == null ? value : pinTextFormatter.getText(value);
    }

    private float barLeft() {
        return getPaddingLeft() + textPaint.getTextSize() * 2f;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - textPaint.getTextSize() * 2f;
    }

    private float xOf(int index) {
        int steps = getTickCount() - 1;
        if (steps == 0) {
            return (barLeft() + barRight()) / 2f;
        }
        return barLeft() + (barRight() - barLeft()) * index / steps;
    }

    private int indexAt(float x) {
        int steps = getTickCount() - 1;
        float width = barRight() - barLeft();
        if (steps == 0 || width <= 0f) {
            return 0;
        }
        int index = Math.round((x - barLeft()) / width * steps);
        return Math.max(0, Math.min(steps, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (textPaint.getTextSize() * 4f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barY = getHeight() - getPaddingBottom() - textPaint.getTextSize();
        float radius = textPaint.getTextSize() * 0.6f;
        canvas.drawLine(barLeft(), barY, barRight(), barY, barPaint);
        for (int i = 0; i < getTickCount(); i++) {
            canvas.drawCircle(xOf(i), barY, radius / 3f, barPaint);
        }
        canvas.drawLine(xOf(leftIndex), barY, xOf(rightIndex), barY, pinPaint);
        if (rangeBar) {
            canvas.drawCircle(xOf(leftIndex), barY, radius, pinPaint);
        }
        canvas.drawCircle(xOf(rightIndex), barY, radius, pinPaint);
        float textY = barY - radius * 2f;
        canvas.drawText(pinText(rightIndex), xOf(rightIndex), textY, textPaint);
        if (rangeBar && leftIndex != rightIndex) {
            canvas.drawText(pinText(leftIndex), xOf(leftIndex), textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // The nearer pin is taken; on a tie the one on the side of the touch.
                float toLeft = Math.abs(event.getX() - xOf(leftIndex));
                float toRight = Math.abs(event.getX() - xOf(rightIndex));
                draggedPin = rangeBar && (toLeft < toRight || (toLeft == toRight && index < leftIndex)) ? 0 : 1;
                if (listener != null) {
                    listener.onTouchStarted(this);
                }
                movePin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedPin >= 0) {
                    movePin(index);
                    draggedPin = -1;
                    if (listener != null) {
                        listener.onTouchEnded(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the dragged pin to a tick, stopping at the other pin. */
    private void movePin(int index) {
        if (draggedPin == 0) {
            index = Math.min(index, rightIndex);
            if (index != leftIndex) {
                placePins(index, rightIndex);
            }
        } else if (draggedPin == 1) {
            index = Math.max(index, leftIndex);
            if (index != rightIndex) {
                placePins(leftIndex, index);
            }
        }
    }
}
