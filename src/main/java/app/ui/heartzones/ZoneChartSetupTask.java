package app.ui.heartzones;

import android.util.Log;

import com.privevex.R;

import common.chart.ChartStyler;
import c.d.a.a.c.XAxis;
import c.d.a.a.c.YAxis;
import c.d.a.a.d.Entry;
import c.d.a.a.d.LineData;
import c.d.a.a.d.LineDataSet;
import c.d.a.a.j.g_2;
import timeline.format.OffsetLabelFormatter;

import java.util.ArrayList;

/**
 * Builds the zone chart after the root view is posted: six flat zone bands, the live heart-rate
 * line and a min/max marker set. It then reports readiness through finishSetup(2).
 */
public final class ZoneChartSetupTask implements Runnable {
    public final HeartRateFragment fragment;

    public ZoneChartSetupTask(HeartRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        HeartRateFragment f = fragment;
        f.zonesChart.getDescription().a = false;

        // Disable background fill
        f.zonesChart.setDrawGridBackground(false);

        // X-Axis
        f.xAxis = f.zonesChart.getXAxis();
        f.xAxis.r = false;
        f.xAxis.F = XAxis.XAxisPosition.BOTTOM;
        f.xAxis.t = true;
        // Starts with 0 and 60, the same 60-unit span that onHeartRateReading later passes as
        // startTime and elapsedTime on every reading.
        f.xAxis.f(0f);
        f.xAxis.e(60f);

        // Left Y-Axis
        YAxis leftAxis = f.zonesChart.getAxisLeft();
        leftAxis.r = false;
        // Both y-axes get the identical 60 and 200 pair. Zone sets depend on the right axis and
        // heart-rate sets on the left, so keep the two pairs equal.
        leftAxis.f(60.0f);
        leftAxis.e(200.0f);
        leftAxis.a = true;

        // Right Y-Axis
        YAxis rightAxis = f.zonesChart.getAxisRight();
        rightAxis.r = false;
        rightAxis.f(60.0f);
        rightAxis.e(200.0f);
        rightAxis.a = true;

        // Each zone band is exactly two entries at x 0 and 60 with y 0. finishSetup rewrites both
        // y values and onHeartRateReading both x values through get(0) and get(1), so each list
        // must keep exactly these two entries.
        f.lowEffortEntries = new ArrayList<>();
        f.lowEffortEntries.add(new Entry(0f, 0f));
        f.lowEffortEntries.add(new Entry(60f, 0f));

        f.lowEffortSet = new LineDataSet(f.lowEffortEntries, "Low Effort");
        f.lowEffortSet.f0(f.M().getColor(R.color.graph_zone0));
        f.lowEffortSet.j0(f.M().getColor(R.color.graph_zone0));
        f.lowEffortSet.A = true;
        f.lowEffortSet.j = true;
        f.lowEffortSet.I = false;
        ChartStyler.r(f.lowEffortSet.m, 1.6f, f.lowEffortSet);
        f.lowEffortSet.B = LineDataSet.Mode.LINEAR;
        f.lowEffortSet.n = true;
        f.lowEffortSet.d = YAxis.AxisDependency.RIGHT;
        f.lowEffortSet.y = 0xFF;

        f.maintenanceEntries = new ArrayList<>();
        f.maintenanceEntries.add(new Entry(0f, 0f));
        f.maintenanceEntries.add(new Entry(60f, 0f));

        f.maintenanceSet = new LineDataSet(f.maintenanceEntries, "Maintenance");
        f.maintenanceSet.f0(f.M().getColor(R.color.graph_zone1));
        f.maintenanceSet.j0(f.M().getColor(R.color.graph_zone1));
        f.maintenanceSet.A = true;
        f.maintenanceSet.j = true;
        f.maintenanceSet.I = false;
        ChartStyler.r(f.maintenanceSet.m, 1.6f, f.maintenanceSet);
        f.maintenanceSet.B = LineDataSet.Mode.LINEAR;
        f.maintenanceSet.n = true;
        f.maintenanceSet.d = YAxis.AxisDependency.RIGHT;
        f.maintenanceSet.y = 0xFF;

        f.fitnessEntries = new ArrayList<>();
        f.fitnessEntries.add(new Entry(0f, 0f));
        f.fitnessEntries.add(new Entry(60f, 0f));

        f.fitnessSet = new LineDataSet(f.fitnessEntries, "Fitness");
        f.fitnessSet.f0(f.M().getColor(R.color.graph_zone2));
        f.fitnessSet.j0(f.M().getColor(R.color.graph_zone2));
        f.fitnessSet.A = true;
        f.fitnessSet.j = true;
        f.fitnessSet.I = false;
        ChartStyler.r(f.fitnessSet.m, 1.6f, f.fitnessSet);
        f.fitnessSet.B = LineDataSet.Mode.LINEAR;
        f.fitnessSet.n = true;
        f.fitnessSet.d = YAxis.AxisDependency.RIGHT;
        f.fitnessSet.y = 0xFF;

        f.cardioEntries = new ArrayList<>();
        f.cardioEntries.add(new Entry(0f, 0f));
        f.cardioEntries.add(new Entry(60f, 0f));

        f.cardioSet = new LineDataSet(f.cardioEntries, "Cardio");
        f.cardioSet.f0(f.M().getColor(R.color.graph_zone3));
        f.cardioSet.j0(f.M().getColor(R.color.graph_zone3));
        f.cardioSet.A = true;
        f.cardioSet.j = true;
        f.cardioSet.I = false;
        ChartStyler.r(f.cardioSet.m, 1.6f, f.cardioSet);
        f.cardioSet.B = LineDataSet.Mode.LINEAR;
        f.cardioSet.n = true;
        f.cardioSet.d = YAxis.AxisDependency.RIGHT;
        f.cardioSet.y = 0xFF;

        f.hardcoreEntries = new ArrayList<>();
        f.hardcoreEntries.add(new Entry(0f, 0f));
        f.hardcoreEntries.add(new Entry(60f, 0f));

        f.hardcoreSet = new LineDataSet(f.hardcoreEntries, "Hardcore");
        f.hardcoreSet.f0(f.M().getColor(R.color.graph_zone4));
        f.hardcoreSet.j0(f.M().getColor(R.color.graph_zone4));
        f.hardcoreSet.A = true;
        f.hardcoreSet.j = true;
        f.hardcoreSet.I = false;
        ChartStyler.r(f.hardcoreSet.m, 1.6f, f.hardcoreSet);
        f.hardcoreSet.B = LineDataSet.Mode.LINEAR;
        f.hardcoreSet.n = true;
        f.hardcoreSet.d = YAxis.AxisDependency.RIGHT;
        f.hardcoreSet.y = 0xFF;

        f.maxEntries = new ArrayList<>();
        f.maxEntries.add(new Entry(0f, 0f));
        f.maxEntries.add(new Entry(60f, 0f));

        f.maxSet = new LineDataSet(f.maxEntries, "Max");
        f.maxSet.f0(f.M().getColor(R.color.graph_zone5));
        f.maxSet.j0(f.M().getColor(R.color.graph_zone5));
        f.maxSet.A = true;
        f.maxSet.j = true;
        f.maxSet.I = false;
        ChartStyler.r(f.maxSet.m, 1.6f, f.maxSet);
        f.maxSet.B = LineDataSet.Mode.LINEAR;
        f.maxSet.n = true;
        f.maxSet.d = YAxis.AxisDependency.RIGHT;
        f.maxSet.y = 0xFF;

        // Starts empty; onHeartRateReading appends one entry per sensor reading.
        ArrayList<Entry> heartRateEntry = new ArrayList<>();
        f.heartRateEntries = heartRateEntry;

        f.heartRateSet = new LineDataSet(f.heartRateEntries, "Heart-Rate");
        f.heartRateSet.f0(f.M().getColor(R.color.graph_heart));
        f.heartRateSet.A = false;
        f.heartRateSet.j = false;
        f.heartRateSet.I = false;
        f.heartRateSet.B = LineDataSet.Mode.HORIZONTAL_BEZIER;
        f.heartRateSet.k0(2f * f.heartRateSet.z);
        f.heartRateSet.n = true;
        f.heartRateSet.d = YAxis.AxisDependency.LEFT;

        // Filled only by onHeartRateReading, with the min and max entries of the recent window.
        ArrayList<Entry> heartRateExtremeEntries = new ArrayList<>();
        f.heartRateExtremes = heartRateExtremeEntries;

        f.heartRatePointsSet = new LineDataSet(f.heartRateExtremes, "");
        f.heartRatePointsSet.f0(f.M().getColor(R.color.graph_heart));
        f.heartRatePointsSet.A = false;
        f.heartRatePointsSet.j = true;
        f.heartRatePointsSet.I = true;
        ChartStyler.r(f.heartRatePointsSet.m, 2f, f.heartRatePointsSet);
        // When the converted value is below 1, E keeps its current value and only an error is
        // logged.
        float radius = g_2.e(3f * f.heartRatePointsSet.E);
        if (radius >= 1f) {
            f.heartRatePointsSet.E = g_2.d(radius);
        } else {
            Log.e("LineDataSet", "Circle radius cannot be < 1");
        }
        f.heartRatePointsSet.B = LineDataSet.Mode.STEPPED;
        f.heartRatePointsSet.k0(0f);
        f.heartRatePointsSet.n = false;
        f.heartRatePointsSet.d = YAxis.AxisDependency.LEFT;

        // Zone sets go in from Max down to Low Effort, ahead of the two heart-rate sets.
        f.lineData = new LineData();
        f.lineData.a(f.maxSet);
        f.lineData.a(f.hardcoreSet);
        f.lineData.a(f.cardioSet);
        f.lineData.a(f.fitnessSet);
        f.lineData.a(f.maintenanceSet);
        f.lineData.a(f.lowEffortSet);

        f.lineData.a(f.heartRateSet);
        f.lineData.a(f.heartRatePointsSet);

        f.zonesChart.setData(f.lineData);

        // onHeartRateReading overwrites this formatter's a field with the elapsed whole seconds on
        // each reading.
        f.elapsedTimer = new OffsetLabelFormatter(60L);
        f.xAxis.f = f.elapsedTimer;

        f.zonesChart.invalidate();

        // 2 is ZONE5_FLAG. The zone heights are applied only once this and the user-data flag (1)
        // have both arrived, in either order.
        f.finishSetup(2);
    }
}
