package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's ComponentBase (the library is not served): the part every chart
 * component shares, its on/off switch.
 */
public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
