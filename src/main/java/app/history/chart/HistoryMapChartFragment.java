/*
 * Shows a recorded activity as a map beside a line chart of up to three series built from a list
 * of SegmentData entries. onCreateView reads the entries from the arguments, sets up the map
 * helper, the checkboxes and the chart axes, and starts ChartLoadTask. The task's background step
 * fills this fragment's public fields with data sets and axis ranges. Its main-thread step
 * attaches the sets and restores the saved series choice. selectMode, deselectMode and
 * updateCharts share selectionQueue and the static flags in PreferenceStore, and the select path
 * keeps at most two series queued, one per Y axis.
 */
package app.history.chart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import timeline.format.FormatHolder;
import timeline.format.TimeLabelFormatter;
import app.map.BaseFragment;
import app.map2.MapViewHelper;
import model.parcel.SegmentData;
import app.ui.resources.AppIconProvider;
import settings.PreferenceStore;
import app.ui.ClickThrottle;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.privevex.activities.HistoryEntry_Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Chart state lives in public fields that ChartLoadTask and restoreSelections read and write
 * directly.
 */
public class HistoryMapChartFragment extends BaseFragment implements AppIconProvider {

    public LineChart lineChart;

    // Series toggles
    public CheckBox altitudeCheckBox, speedCheckBox, heartRateCheckBox;

    // Data set of every series
    public LineDataSet altitudeSet, speedSet, heartRateSet;

    // Chart data
    public LineData chartData;

    // Data entries
    public ArrayList<SegmentData> entries;

    /**
     * Starts as a sentinel until doInBackground sets it to the first entry's type value; every x
     * coordinate is an offset from it.
     */
    public int startTime = Integer.MAX_VALUE;
    /**
     * The start values are chosen so the first entry replaces them; in this code these bounds
     * track the cadence values that feed altitudeSet and the left axis.
     */
    public int minAltitude = 65000, maxAltitude = -65000;
    /**
     * Bounds of the power values used for the heart rate axis; they are only updated when
     * hasHeartRate is true.
     */
    public int minHeartRate = 255, maxHeartRate = 0;
    /**
     * Largest altitude-field value across the entries, which feed speedSet; it is later raised to
     * at least 20.
     */
    public float maxSpeed = 0;
    /**
     * Set in onCreateView before ChartLoadTask starts, because the task reads it to decide whether
     * to build heartRateSet.
     */
    public boolean hasHeartRate = false;

    // Chart axes
    public YAxis leftAxis, rightAxis;
    /**
     * True when the last entry's type minus the first entry's type is below 60; it is passed to
     * the x axis formatter.
     */
    public boolean isShortDuration;
    /**
     * Cleared at the end of onCreateView; doInBackground spins on it before it returns, so the
     * sets are attached only after the axes and chartData exist.
     */
    public boolean isWaiting = true;

    public MapViewHelper mapHelper;
    /**
     * Computes the series and ranges off the main thread, then attaches them to the chart in
     * onPostExecute on the main thread.
     */
    public static class ChartLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference, so the running task does not keep the fragment alive.
         */
        public WeakReference<HistoryMapChartFragment> fragmentRef;

        public ChartLoadTask(HistoryMapChartFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Void doInBackground(Void... voids) {
            HistoryMapChartFragment fragment = fragmentRef.get();
            // Returns early when the fragment was collected or is being removed; onPostExecute
            // repeats the same check.
            if(fragment == null || fragment.isRemoving())return null;
            // Any exception, such as the IndexOutOfBoundsException from get(0) on an empty list,
            // is recorded to Crashlytics, and the rest of this step is skipped.
            try {
                // Timestamp of the first entry
                fragment.startTime = fragment.entries.get(0).type;

                // Build the altitude, speed and heart rate entries
                ArrayList<Entry> e2 = new ArrayList<>();
                ArrayList<Entry> e3 = new ArrayList<>();
                ArrayList<Entry> e4 = new ArrayList<>();
                // e2 takes each entry's cadence, e3 its altitude field and e4 its power, all at x
                // = type minus startTime; for example, types 1000 and 1005 give x values 0 and 5.
                for (SegmentData p : fragment.entries) {
                    int offsetX = p.type - fragment.startTime;
                    e2.add(new Entry(offsetX, (float) p.cadence));
                    e3.add(new Entry(offsetX, (float) p.altitude));
                    if (fragment.hasHeartRate) {
                        e4.add(new Entry(offsetX, (float) p.power));
                        if (p.power < fragment.minHeartRate) {
                            fragment.minHeartRate = p.power;
                        }
                        if (p.power > fragment.maxHeartRate) {
                            fragment.maxHeartRate = p.power;
                        }
                    }
                    // The altitude bounds follow cadence, the same values placed in e2 and then
                    // altitudeSet.
                    if (p.cadence < fragment.minAltitude) {
                        fragment.minAltitude = p.cadence;
                    }
                    if (p.cadence > fragment.maxAltitude) {
                        fragment.maxAltitude = p.cadence;
                    }
                    // maxSpeed follows the altitude field, the same values placed in e3 and
                    // speedSet; no minimum is kept because the speed axis always starts at 0.
                    if (p.altitude > fragment.maxSpeed) {
                        fragment.maxSpeed = p.altitude;
                    }
                }
                // Left line: altitude
                fragment.altitudeSet = new LineDataSet(e2, fragment.getString(com.privevex.R.string.historyentrymapchart_chart_altitude));
                // getString and getResources run on the background thread here; if they throw, the
                // catch below records the failure.
                fragment.altitudeSet.setColor(fragment.getResources().getColor(com.privevex.R.color.graph_altitude_base));
                fragment.altitudeSet.setFillColor(fragment.getResources().getColor(com.privevex.R.color.graph_altitude_base));
                // Only the altitude series is filled under its line, in the same colour as the
                // line.
                fragment.altitudeSet.setDrawFilled(true);
                fragment.altitudeSet.setDrawValues(false);
                fragment.altitudeSet.setDrawCircles(false);
                fragment.altitudeSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                // Right line: speed
                fragment.speedSet = new LineDataSet(e3, fragment.getString(com.privevex.R.string.historyentrymapchart_chart_speed));
                fragment.speedSet.setColor(fragment.getResources().getColor(com.privevex.R.color.graph_speed));
                fragment.speedSet.setDrawValues(false);
                fragment.speedSet.setDrawCircles(false);
                fragment.speedSet.setLineWidth(1f);
                fragment.speedSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

                // Right line: heart rate
                if (fragment.hasHeartRate) {
                    fragment.heartRateSet = new LineDataSet(e4, fragment.getString(com.privevex.R.string.historyentrymapchart_chart_heart_rate));
                    fragment.heartRateSet.setColor(fragment.getResources().getColor(com.privevex.R.color.graph_heart_rate));
                    fragment.heartRateSet.setDrawValues(false);
                    fragment.heartRateSet.setDrawCircles(false);
                    fragment.heartRateSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
                }

                // Widen the altitude range to at least 1000 and keep it non-negative
                if ((fragment.maxAltitude- fragment.minAltitude) < 1000) {
                    int minAltitude2 = (fragment.maxAltitude+ fragment.minAltitude)/2-500;
                    int maxAltitude2 = (fragment.maxAltitude+ fragment.minAltitude)/2+500;
                    fragment.maxAltitude = maxAltitude2;
                    fragment.minAltitude = minAltitude2;

                    if (minAltitude2 < 0) {
                        // Order matters: max is shifted first while min still holds the negative
                        // value, then min becomes 0, keeping the 1000 span.
                        fragment.maxAltitude = fragment.maxAltitude - fragment.minAltitude;
                        fragment.minAltitude = fragment.minAltitude - fragment.minAltitude;
                    }
                }
                // Total duration of the activity
                int totalTime = fragment.entries.get(fragment.entries.size() - 1).type - fragment.entries.get(0).type;
                if (totalTime < 60) {
                    fragment.isShortDuration = true;
                } else {
                    fragment.isShortDuration = false;
                }

                // Keep a minimum range on the speed axis
                if (fragment.maxSpeed < 20) {
                    fragment.maxSpeed = 20;
                }

                // Leave some margin below the lowest heart rate
                if (fragment.minHeartRate >= 5) {
                    fragment.minHeartRate -= 5;
                } else {
                    fragment.minHeartRate = 0;
                }

                // Wait until the view has been set up
                while(fragment.isWaiting){
                    SystemClock.sleep(1);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            HistoryMapChartFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.isRemoving())return;
            try {
                // The sets are added in the order altitude, speed, heart rate; if the background
                // step failed they may be unset, and any exception here is caught and recorded
                // too.
                fragment.chartData.addDataSet(fragment.altitudeSet);
                fragment.chartData.addDataSet(fragment.speedSet);

                if (fragment.hasHeartRate) {
                    fragment.chartData.addDataSet(fragment.heartRateSet);
                }
                // Runs after the sets are attached, because restoreSelections ends in
                // updateCharts, which sets visibility and axis side on those sets.
                restoreSelections(fragment);
                // startTime and isShortDuration are known only once doInBackground has run.
                fragment.lineChart.getXAxis().setValueFormatter(new TimeLabelFormatter(fragment.startTime, fragment.isShortDuration));

                // Make the loading dialog disappear if the other fragment is ready too
                HistoryEntry_Activity activity = (HistoryEntry_Activity) fragment.context;
                // Bit value 1 marks this fragment as loaded; the dialog is dismissed and cleared
                // only when currentTab reaches 3, that is, once bit value 2 is also set.
                activity.currentTab |= 1;
                if (activity.currentTab == 3) {
                    activity.loadingDialog.dismiss();
                    activity.loadingDialog = null;
                }
            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Rebuilds the checkbox state and the queue from PreferenceStore, passing updateGraph false on
     * each call, then redraws once through updateCharts.
     */
    public static void restoreSelections(HistoryMapChartFragment fragment){
        if (PreferenceStore.historyFirstEnabled != -1) {
            // Restore the first selection, then a second one from the settings
            fragment.selectMode(PreferenceStore.historyFirstEnabled, false);
            // The else-if chain adds at most one more series: the first enabled flag, in the order
            // altitude, speed, heart rate, that differs from the first selection. For example, a
            // first selection of 2 with altitude enabled selects 2 and then 1, giving the queue
            // [2, 1].
            if (PreferenceStore.historyAltitudeEnabled && PreferenceStore.historyFirstEnabled != 1) {
                fragment.selectMode(1, false);
            } else if (PreferenceStore.historySpeedEnabled && PreferenceStore.historyFirstEnabled != 2) {
                fragment.selectMode(2, false);
            } else if (PreferenceStore.historyHearRateEnabled && PreferenceStore.historyFirstEnabled != 3) {
                fragment.selectMode(3, false);
            }
        } else {
            // Select the first enabled series
            if (PreferenceStore.historyAltitudeEnabled) {
                fragment.selectMode(1, false);
            } else if (PreferenceStore.historySpeedEnabled) {
                fragment.selectMode(2,false);
            } else if (PreferenceStore.historyHearRateEnabled){
                fragment.selectMode(3,false);
            }
        }

        fragment.updateCharts();
    }
    /*
        Queue used to store the current selections
     */
    public Queue<Integer> selectionQueue = new LinkedList<>();

    /**
     * Turns on the flag and checkbox for id 1 (altitude), 2 (speed) or 3 (heart rate) and appends
     * id to selectionQueue; other ids set no flag but are still queued.
     */
    public final void selectMode(int id, boolean updateGraph) {
        // Select new one depending on what checkbox was clicked
        switch (id) {
            case 1:
                PreferenceStore.historyAltitudeEnabled = true;
                altitudeCheckBox.setChecked(true);
                break;
            case 2:
                PreferenceStore.historySpeedEnabled = true;
                speedCheckBox.setChecked(true);
                break;
            case 3:
                PreferenceStore.historyHearRateEnabled = true;
                heartRateCheckBox.setChecked(true);
                break;
        }

        // A selection made into an empty queue is stored as historyFirstEnabled.
        if (selectionQueue.size() == 0) {
            PreferenceStore.historyFirstEnabled = id;
        }

        // Keeps at most two entries in the queue: for example, queue [1, 2] with id 3 polls 1,
        // clears the altitude flag and checkbox, and ends as [2, 3].
        if (selectionQueue.size() >= 2) {
            // Deselect the oldest selection
            switch (selectionQueue.poll()) {
                case 1:
                    PreferenceStore.historyAltitudeEnabled = false;
                    altitudeCheckBox.setChecked(false);
                    break;
                case 2:
                    PreferenceStore.historySpeedEnabled = false;
                    speedCheckBox.setChecked(false);
                    break;
                case 3:
                    PreferenceStore.historyHearRateEnabled = false;
                    heartRateCheckBox.setChecked(false);
                    break;
            }
        }

        selectionQueue.add(id);

        // restoreSelections passes false here and calls updateCharts only once, after all its
        // selections.
        if (updateGraph) {
            updateCharts();
        }
    }

    /**
     * Maps the enabled flags to axis ranges, visibility and axis side for each set. Without heart
     * rate data it ignores the flags and shows altitudeSet on the left and speedSet on the right.
     * Otherwise the pairs are checked before the single flags, so two enabled series take both
     * axes and a single series uses only the left axis.
     */
    public final void updateCharts() {
        if (!hasHeartRate) {
            // Even if the checkbox are not visible the dateset still needs to be managed
            leftAxis.setAxisMinimum(minAltitude);
            leftAxis.setAxisMaximum(maxAltitude);
            leftAxis.setEnabled(true);

            // Speed always runs from 0 to maxSpeed, which doInBackground has raised to at least
            // 20.
            rightAxis.setAxisMinimum(0);
            rightAxis.setAxisMaximum(maxSpeed);
            rightAxis.setEnabled(true);

            altitudeSet.setVisible(true);
            altitudeSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            speedSet.setVisible(true);
            speedSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        } else if (PreferenceStore.historyAltitudeEnabled && PreferenceStore.historySpeedEnabled) {
            leftAxis.setAxisMinimum(minAltitude);
            leftAxis.setAxisMaximum(maxAltitude);
            leftAxis.setEnabled(true);

            rightAxis.setAxisMinimum(0);
            rightAxis.setAxisMaximum(maxSpeed);
            rightAxis.setEnabled(true);

            altitudeSet.setVisible(true);
            altitudeSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            speedSet.setVisible(true);
            speedSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            if (hasHeartRate) {
                heartRateSet.setVisible(false);
            }
        } else if (PreferenceStore.historyAltitudeEnabled && PreferenceStore.historyHearRateEnabled) {
            leftAxis.setAxisMinimum(minAltitude);
            leftAxis.setAxisMaximum(maxAltitude);
            leftAxis.setEnabled(true);

            // The heart rate axis uses the bounds from doInBackground, whose minimum was already
            // lowered by the margin of 5.
            rightAxis.setAxisMinimum(minHeartRate);
            rightAxis.setAxisMaximum(maxHeartRate);
            rightAxis.setEnabled(true);

            altitudeSet.setVisible(true);
            altitudeSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            speedSet.setVisible(false);
            heartRateSet.setVisible(true);
            heartRateSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        } else if (PreferenceStore.historySpeedEnabled && PreferenceStore.historyHearRateEnabled) {
            leftAxis.setAxisMinimum(0);
            leftAxis.setAxisMaximum(maxSpeed);
            leftAxis.setEnabled(true);

            rightAxis.setAxisMinimum(minHeartRate);
            rightAxis.setAxisMaximum(maxHeartRate);
            rightAxis.setEnabled(true);

            altitudeSet.setVisible(false);
            speedSet.setVisible(true);
            speedSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            heartRateSet.setVisible(true);
            heartRateSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        } else if (PreferenceStore.historyAltitudeEnabled) {
            leftAxis.setAxisMinimum(minAltitude);
            leftAxis.setAxisMaximum(maxAltitude);
            leftAxis.setEnabled(true);

            // With one series the right axis is hidden, and the series is drawn against the left
            // axis.
            rightAxis.setEnabled(false);

            altitudeSet.setVisible(true);
            altitudeSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            speedSet.setVisible(false);
            heartRateSet.setVisible(false);
        } else if (PreferenceStore.historySpeedEnabled) {
            leftAxis.setAxisMinimum(0);
            leftAxis.setAxisMaximum(maxSpeed);
            leftAxis.setEnabled(true);

            rightAxis.setEnabled(false);

            altitudeSet.setVisible(false);
            speedSet.setVisible(true);
            speedSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            heartRateSet.setVisible(false);
        } else if (PreferenceStore.historyHearRateEnabled) {
            leftAxis.setAxisMinimum(minHeartRate);
            leftAxis.setAxisMaximum(maxHeartRate);
            leftAxis.setEnabled(true);

            rightAxis.setEnabled(false);

            altitudeSet.setVisible(false);
            speedSet.setVisible(false);
            heartRateSet.setVisible(true);
            heartRateSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        } else {
            // With no flag enabled, both axes and all sets are hidden, while chartData stays
            // attached to the chart.
            leftAxis.setEnabled(false);
            rightAxis.setEnabled(false);

            altitudeSet.setVisible(false);
            speedSet.setVisible(false);
            heartRateSet.setVisible(false);
        }

        // notifyDataSetChanged makes the chart recompute from the changed sets and axes;
        // invalidate then redraws it.
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();

    }

    /**
     * Clears the flag and checkbox for id, removes every occurrence of id from selectionQueue,
     * updates historyFirstEnabled, and then redraws.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public final void deselectMode(int id) {
        // Deselect the requested selection
        switch (id) {
            case 1:
                PreferenceStore.historyAltitudeEnabled = false;
                altitudeCheckBox.setChecked(false);
                break;
            case 2:
                PreferenceStore.historySpeedEnabled = false;
                speedCheckBox.setChecked(false);
                break;
            case 3:
                PreferenceStore.historyHearRateEnabled = false;
                heartRateCheckBox.setChecked(false);
                break;
        }

        // Copy every queued selection except the removed one into a new queue
        Queue<Integer> q1 = new LinkedList<>();
        // Draining the queue and refilling a new one keeps the other ids in their original order;
        // for example, [2, 3] with id 2 leaves [3].
        while (selectionQueue.size() > 0) {
            int q = selectionQueue.poll();
            if (q != id) {
                q1.add(q);
            }
        }
        selectionQueue = q1;

        // Store the first selected series in the preferences
        if (selectionQueue.size() == 1) {
            // The one remaining selection becomes the first; an empty queue stores -1, which
            // restoreSelections reads as no first selection.
            PreferenceStore.historyFirstEnabled = selectionQueue.peek();
        } else if (selectionQueue.size() == 0) {
            PreferenceStore.historyFirstEnabled = -1;
        }
        updateCharts();
    }

    /**
     * Setup order matters here. Preferences are loaded before the task can read them, and
     * hasHeartRate and chartData are set before ChartLoadTask starts. isWaiting is cleared only
     * after the axes and the chart data are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load the preferences
        PreferenceStore.loadPreferences(context);

        View view = inflater.inflate(com.privevex.R.layout.fragment_history_entry_map_chart, container, false);
        // Entries passed in the fragment arguments
        entries = getArguments().getParcelableArrayList("performanceEntries");

        RelativeLayout mapPlaceholder = view.findViewById(com.privevex.R.id.mapPlaceHolder_RelativeLayout);
        LinearLayout checkHolder = view.findViewById(com.privevex.R.id.checks_LinearLayout);

        altitudeCheckBox = view.findViewById(com.privevex.R.id.altitude_Checkbox);
        speedCheckBox = view.findViewById(com.privevex.R.id.speed_Checkbox);
        heartRateCheckBox = view.findViewById(com.privevex.R.id.heartRate_Checkbox);
        lineChart = view.findViewById(com.privevex.R.id.performance_LineChart);

        // onCreate is forwarded with the saved state; the lifecycle methods below forward the
        // remaining calls to the same helper.
        mapHelper = new MapViewHelper(1, context, mapPlaceholder, null,
                new DistanceMarkerUpdater(this));
        mapHelper.onCreate(savedInstanceState);

        View zoomAll = mapPlaceholder.findViewById(com.privevex.R.id.zoomAll_ImageButton);
        zoomAll.setOnClickListener(new ClickThrottle(new ClearRouteClickListener(this), 0));

        // Heart rate is available if any entry has a non-zero value
        for (SegmentData p : entries) {

            // Stops at the first non-zero power value; if every value is zero, hasHeartRate stays
            // false and the checkboxes get no listeners.
            if (p.power != 0) {
                hasHeartRate = true;
                break;
            }
        }

        // if there is heart rate data then visually enable the checkboxes.
        if (hasHeartRate) {
            checkHolder.setVisibility(View.VISIBLE);
            altitudeCheckBox.setOnClickListener(new ClickThrottle(new ModeOneClickListener(this), 0));
            speedCheckBox.setOnClickListener(new ClickThrottle(new ModeTwoClickListener(this), 0));
            heartRateCheckBox.setOnClickListener(new ClickThrottle(new ModeThreeClickListener(this), 0));
        }

        // Make the charts
        chartData = new LineData();

        // Started before the axes below are configured; the background step waits on isWaiting, so
        // the sets can't be attached before that setup is done.
        new ChartLoadTask(this).execute();


        lineChart.getDescription().setEnabled(false);
        lineChart.setDrawGridBackground(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);

        leftAxis = lineChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);

        rightAxis = lineChart.getAxisRight();
        rightAxis.setDrawGridLines(false);

        // Set the data
        lineChart.setData(chartData);

        lineChart.setMarker(new FormatHolder(new OwnerRef(this)));
        
        // Releases the wait loop in doInBackground, so it has to stay after setData and the axis
        // setup.
        isWaiting = false;
        return view;
    }

    @Override
    public void onDestroy() {
        // The map helper is torn down before the fragment's own onDestroy runs.
        mapHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapHelper.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapHelper.onPause();
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(com.privevex.R.string.historyentrymapchart_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes only the map helper's state to the bundle.
        mapHelper.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapHelper.onStop();
        // Saves the preferences on every stop, after the map helper has been stopped.
        PreferenceStore.savePreferences(context);
    }


    @Override
    public Drawable getIcon(Context c) {
        // No icon is supplied for this fragment; the method returns null.
        return null;
    }
}
