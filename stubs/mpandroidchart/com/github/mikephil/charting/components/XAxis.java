package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis (the library is not served): the horizontal axis and the side
 * its labels are drawn on.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
