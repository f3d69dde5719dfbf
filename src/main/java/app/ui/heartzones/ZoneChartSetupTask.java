/*
 * Builds HeartRateFragment's chart once the view has been laid out. It sets up the axes, six
 * two-point filled bands, a heart-rate line and a points set for the extremes, then attaches them
 * all and calls finishSetup(2). It fills the fragment's public fields that finishSetup and
 * onHeartRateChanged later change in place. Sensor registration waits inside finishSetup for this
 * flag, so readings can only start after these fields exist.
 */
package app.ui.heartzones;

import android.util.Log;

import com.privevex.R;

import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import timeline.format.OffsetLabelFormatter;

import java.util.ArrayList;

public final class ZoneChartSetupTask implements Runnable {
    public final HeartRateFragment fragment;

    public ZoneChartSetupTask(HeartRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        HeartRateFragment f = fragment;
        f.zonesChart.getDescription().setEnabled(false);

        // Disable background fill
        f.zonesChart.setDrawGridBackground(false);

        // X-Axis
        f.xAxis = f.zonesChart.getXAxis();
        // The starting range of 0 to 60 matches the bands' initial x values and the 60-second
        // window. onHeartRateChanged moves both ends on each reading.
        f.xAxis.setDrawGridLines(false);
        f.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        f.xAxis.setDrawLabels(true);
        f.xAxis.setAxisMinimum(0f);
        f.xAxis.setAxisMaximum(60f);

        // Left Y-Axis
        YAxis leftAxis = f.zonesChart.getAxisLeft();
        // The bands plot against the right axis and the heart-rate line against the left. Both
        // axes share the range 60 to 200 so the line lines up with the bands, and changing one
        // range without the other would shift them apart.
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(60.0f);
        leftAxis.setAxisMaximum(200.0f);
        leftAxis.setEnabled(true);

        // Right Y-Axis
        YAxis rightAxis = f.zonesChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(60.0f);
        rightAxis.setAxisMaximum(200.0f);
        rightAxis.setEnabled(true);

        // Each band has exactly two entries: index 0 is the left edge and index 1 the right.
        // finishSetup sets their y and onHeartRateChanged moves their x, and both rely on there
        // being two entries.
        f.lowEffortEntries = new ArrayList<>();
        f.lowEffortEntries.add(new Entry(0f, 0f));
        f.lowEffortEntries.add(new Entry(60f, 0f));

        f.lowEffortSet = new LineDataSet(f.lowEffortEntries, "Low Effort");
        f.lowEffortSet.setColor(f.getResources().getColor(R.color.graph_zone0));
        f.lowEffortSet.setFillColor(f.getResources().getColor(R.color.graph_zone0));
        f.lowEffortSet.setDrawFilled(true);
        f.lowEffortSet.setDrawValues(true);
        f.lowEffortSet.setDrawCircles(false);
        // Enlarges the value labels to 1.6 times the current size, converted from pixels to dp.
        f.lowEffortSet.setValueTextSize(Utils.convertPixelsToDp(f.lowEffortSet.getValueTextSize() * 1.6f));
        f.lowEffortSet.setMode(LineDataSet.Mode.LINEAR);
        f.lowEffortSet.setVisible(true);
        f.lowEffortSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        // The fill is fully opaque, so where bands overlap, the one drawn later covers the earlier
        // one instead of blending with it.
        f.lowEffortSet.setFillAlpha(0xFF);

        f.maintenanceEntries = new ArrayList<>();
        f.maintenanceEntries.add(new Entry(0f, 0f));
        f.maintenanceEntries.add(new Entry(60f, 0f));

        f.maintenanceSet = new LineDataSet(f.maintenanceEntries, "Maintenance");
        f.maintenanceSet.setColor(f.getResources().getColor(R.color.graph_zone1));
        f.maintenanceSet.setFillColor(f.getResources().getColor(R.color.graph_zone1));
        f.maintenanceSet.setDrawFilled(true);
        f.maintenanceSet.setDrawValues(true);
        f.maintenanceSet.setDrawCircles(false);
        f.maintenanceSet.setValueTextSize(Utils.convertPixelsToDp(f.maintenanceSet.getValueTextSize() * 1.6f));
        f.maintenanceSet.setMode(LineDataSet.Mode.LINEAR);
        f.maintenanceSet.setVisible(true);
        f.maintenanceSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        f.maintenanceSet.setFillAlpha(0xFF);

        f.fitnessEntries = new ArrayList<>();
        f.fitnessEntries.add(new Entry(0f, 0f));
        f.fitnessEntries.add(new Entry(60f, 0f));

        f.fitnessSet = new LineDataSet(f.fitnessEntries, "Fitness");
        f.fitnessSet.setColor(f.getResources().getColor(R.color.graph_zone2));
        f.fitnessSet.setFillColor(f.getResources().getColor(R.color.graph_zone2));
        f.fitnessSet.setDrawFilled(true);
        f.fitnessSet.setDrawValues(true);
        f.fitnessSet.setDrawCircles(false);
        f.fitnessSet.setValueTextSize(Utils.convertPixelsToDp(f.fitnessSet.getValueTextSize() * 1.6f));
        f.fitnessSet.setMode(LineDataSet.Mode.LINEAR);
        f.fitnessSet.setVisible(true);
        f.fitnessSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        f.fitnessSet.setFillAlpha(0xFF);

        f.cardioEntries = new ArrayList<>();
        f.cardioEntries.add(new Entry(0f, 0f));
        f.cardioEntries.add(new Entry(60f, 0f));

        f.cardioSet = new LineDataSet(f.cardioEntries, "Cardio");
        f.cardioSet.setColor(f.getResources().getColor(R.color.graph_zone3));
        f.cardioSet.setFillColor(f.getResources().getColor(R.color.graph_zone3));
        f.cardioSet.setDrawFilled(true);
        f.cardioSet.setDrawValues(true);
        f.cardioSet.setDrawCircles(false);
        f.cardioSet.setValueTextSize(Utils.convertPixelsToDp(f.cardioSet.getValueTextSize() * 1.6f));
        f.cardioSet.setMode(LineDataSet.Mode.LINEAR);
        f.cardioSet.setVisible(true);
        f.cardioSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        f.cardioSet.setFillAlpha(0xFF);

        f.hardcoreEntries = new ArrayList<>();
        f.hardcoreEntries.add(new Entry(0f, 0f));
        f.hardcoreEntries.add(new Entry(60f, 0f));

        f.hardcoreSet = new LineDataSet(f.hardcoreEntries, "Hardcore");
        f.hardcoreSet.setColor(f.getResources().getColor(R.color.graph_zone4));
        f.hardcoreSet.setFillColor(f.getResources().getColor(R.color.graph_zone4));
        f.hardcoreSet.setDrawFilled(true);
        f.hardcoreSet.setDrawValues(true);
        f.hardcoreSet.setDrawCircles(false);
        f.hardcoreSet.setValueTextSize(Utils.convertPixelsToDp(f.hardcoreSet.getValueTextSize() * 1.6f));
        f.hardcoreSet.setMode(LineDataSet.Mode.LINEAR);
        f.hardcoreSet.setVisible(true);
        f.hardcoreSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        f.hardcoreSet.setFillAlpha(0xFF);

        f.maxEntries = new ArrayList<>();
        f.maxEntries.add(new Entry(0f, 0f));
        f.maxEntries.add(new Entry(60f, 0f));

        f.maxSet = new LineDataSet(f.maxEntries, "Max");
        f.maxSet.setColor(f.getResources().getColor(R.color.graph_zone5));
        f.maxSet.setFillColor(f.getResources().getColor(R.color.graph_zone5));
        f.maxSet.setDrawFilled(true);
        f.maxSet.setDrawValues(true);
        f.maxSet.setDrawCircles(false);
        f.maxSet.setValueTextSize(Utils.convertPixelsToDp(f.maxSet.getValueTextSize() * 1.6f));
        f.maxSet.setMode(LineDataSet.Mode.LINEAR);
        f.maxSet.setVisible(true);
        f.maxSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        f.maxSet.setFillAlpha(0xFF);

        // Starts empty. The same list object backs heartRateSet, so points that onHeartRateChanged
        // adds appear after it calls notifyDataSetChanged.
        ArrayList<Entry> heartRateEntry = new ArrayList<>();
        f.heartRateEntries = heartRateEntry;

        f.heartRateSet = new LineDataSet(f.heartRateEntries, "Heart-Rate");
        f.heartRateSet.setColor(f.getResources().getColor(R.color.graph_heart));
        f.heartRateSet.setDrawFilled(false);
        f.heartRateSet.setDrawValues(false);
        f.heartRateSet.setDrawCircles(false);
        // Draws the readings as a smoothed curve without markers, at twice the default line width.
        f.heartRateSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        f.heartRateSet.setLineWidth(2f * f.heartRateSet.getLineWidth());
        f.heartRateSet.setVisible(true);
        f.heartRateSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        ArrayList<Entry> heartRateExtremeEntries = new ArrayList<>();
        f.heartRateExtremes = heartRateExtremeEntries;

        // Holds only the minimum and maximum of recent readings, drawn as labelled circles with a
        // zero-width line. It starts hidden until onHeartRateChanged has two readings.
        f.heartRatePointsSet = new LineDataSet(f.heartRateExtremes, "");
        f.heartRatePointsSet.setColor(f.getResources().getColor(R.color.graph_heart));
        f.heartRatePointsSet.setDrawFilled(false);
        f.heartRatePointsSet.setDrawValues(true);
        f.heartRatePointsSet.setDrawCircles(true);
        f.heartRatePointsSet.setValueTextSize(Utils.convertPixelsToDp(f.heartRatePointsSet.getValueTextSize() * 2f));
        // When the converted value is below 1, the radius keeps its current value and only an
        // error is logged.
        f.heartRatePointsSet.setCircleRadius(Utils.convertPixelsToDp(3f * f.heartRatePointsSet.getCircleRadius()));
        f.heartRatePointsSet.setMode(LineDataSet.Mode.STEPPED);
        f.heartRatePointsSet.setLineWidth(0f);
        f.heartRatePointsSet.setVisible(false);
        f.heartRatePointsSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        // Bands are added from highest to lowest. Each lower band is drawn over the taller ones,
        // so every stripe shows only its own range.
        f.lineData = new LineData();
        f.lineData.addDataSet(f.maxSet);
        f.lineData.addDataSet(f.hardcoreSet);
        f.lineData.addDataSet(f.cardioSet);
        f.lineData.addDataSet(f.fitnessSet);
        f.lineData.addDataSet(f.maintenanceSet);
        f.lineData.addDataSet(f.lowEffortSet);

        // Added after the bands, so the heart-rate line and its extreme points are drawn on top of
        // the filled zones.
        f.lineData.addDataSet(f.heartRateSet);
        f.lineData.addDataSet(f.heartRatePointsSet);

        f.zonesChart.setData(f.lineData);

        // onHeartRateReading overwrites this formatter's offset field with the elapsed whole seconds on
        // each reading.
        f.elapsedTimer = new OffsetLabelFormatter(60L);
        f.xAxis.setValueFormatter(f.elapsedTimer);

        f.zonesChart.invalidate();

        // Passes ZONE5_FLAG's value. This must come last, because finishSetup may at once write to
        // the entry lists and the chart built above.
        f.finishSetup(2);
    }
}
