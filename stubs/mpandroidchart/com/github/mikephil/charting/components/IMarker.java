package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's IMarker (the library is not served): the type of a value marker set
 * on a chart with LineChart.setMarker. The project's markers implement none of its drawing
 * callbacks, so it declares none and a chart holding one draws no marker.
 */
public interface IMarker {
}
