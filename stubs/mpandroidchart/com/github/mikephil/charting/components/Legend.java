package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (the library is not served): when enabled, LineChart draws a
 * colour box and the label of each labelled data set under the plot.
 */
public class Legend extends ComponentBase {
}
