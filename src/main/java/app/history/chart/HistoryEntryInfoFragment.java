/*
 * Shows a summary of one recorded history entry. onCreateView reads the ascent and descent totals
 * and a list of SegmentData from the fragment arguments, binds eighteen TextViews and posts a
 * RefreshRunnable onto the view. ComputeStatsTask derives duration, distance, speeds, paces,
 * energy, hydration, climbing times and min/max values from the list on a background thread, and
 * stores each result as a string field on the fragment. Its onPostExecute then copies those
 * strings into the views on the UI thread. The task holds the fragment only through a
 * WeakReference, and the static calorieFactor and durationHours are shared by every instance.
 */
package app.history.chart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;

import app.codec.MapUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.map.BaseFragment;
import model.parcel.SegmentData;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.ui.resources.AppIconProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HistoryEntryInfoFragment extends BaseFragment implements AppIconProvider
{

    /**
     * Written by ComputeStatsTask on its background thread; because the field is static, the
     * latest run's value is seen by every instance.
     */
    public static double calorieFactor;
    public static double durationHours;

    /**
     * Read from the "ceg" and "cel" arguments, defaulting to 0. The task shows them as they are
     * and divides them by time to get the m/h values.
     */
    public int ascent;
    public int descent;

    public TextView energyView;
    public TextView hydrationView;
    public TextView durationView;
    public TextView distanceView;
    public TextView averageSpeedView;
    public TextView topSpeedView;
    public TextView averagePaceView;
    public TextView topPaceView;
    public TextView ascentView;
    public TextView descentView;
    public TextView ascendingTimeView;
    public TextView descendingTimeView;
    public TextView ascendingSpeedView;
    public TextView descendingSpeedView;
    public TextView minAltitudeView;
    public TextView maxAltitudeView;
    public TextView altitudeRangeView;
    public TextView verticalSpeedView;

    /**
     * Filled by doInBackground and read in onPostExecute; any field the task does not reach before
     * an exception stays null.
     */
    public String energyText;
    public String hydrationText;
    public String durationText;
    public String distanceText;
    public String averageSpeedText;
    public String topSpeedText;
    public String averagePaceText;
    public String topPaceText;
    public String ascentText;
    public String descentText;
    public String ascendingTimeText;
    public String descendingTimeText;
    public String ascendingSpeedText;
    public String descendingSpeedText;
    public String minAltitudeText;
    public String maxAltitudeText;
    public String altitudeRangeText;
    public String verticalSpeedText;

    /**
     * getParcelableArrayList returns null when the key is absent, and the task receives the list
     * as its single parameter.
     */
    public ArrayList<SegmentData> entries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getArguments() must be non-null here, or the next line throws.
        Bundle arguments = getArguments();
        ascent = arguments.getInt("ceg", 0);
        descent = arguments.getInt("cel", 0);
        entries = arguments.getParcelableArrayList("performanceEntries");

        View view = inflater.inflate(R.layout.fragment_history_entry_info, container, false);

        energyView = (TextView) view.findViewById(R.id.energy_TextView);
        hydrationView = (TextView) view.findViewById(R.id.hydration_TextView);
        durationView = (TextView) view.findViewById(R.id.duration_TextView);
        distanceView = (TextView) view.findViewById(R.id.distance_TextView);
        averageSpeedView = (TextView) view.findViewById(R.id.averageSpeed_TextView);
        topSpeedView = (TextView) view.findViewById(R.id.topSpeed_TextView);
        averagePaceView = (TextView) view.findViewById(R.id.averagePace_TextView);
        topPaceView = (TextView) view.findViewById(R.id.topPace_TextView);

        ascentView = (TextView) view.findViewById(R.id.ceg_TextView);
        descentView = (TextView) view.findViewById(R.id.cel_TextView);
        ascendingTimeView = (TextView) view.findViewById(R.id.ascendingTime_TextView);
        descendingTimeView = (TextView) view.findViewById(R.id.descendingTime_TextView);
        ascendingSpeedView = (TextView) view.findViewById(R.id.ascendingSpeed_TextView);
        descendingSpeedView = (TextView) view.findViewById(R.id.descendingSpeed_TextView);
        minAltitudeView = (TextView) view.findViewById(R.id.minAltitude_TextView);
        maxAltitudeView = (TextView) view.findViewById(R.id.maxAltitude_TextView);
        altitudeRangeView = (TextView) view.findViewById(R.id.altitudeRange_TextView);
        verticalSpeedView = (TextView) view.findViewById(R.id.verticalSpeed_TextView);

        // Posting defers the RefreshRunnable to the view's message queue, so it runs after this
        // method has returned the inflated view.
        view.post(new RefreshRunnable(this));

        return view;
    }

    @Override
    public String getLabel(Context context)
    {
        return context.getString(R.string.historyentryinfo_title);
    }

    @Override
    public Drawable getIcon(Context context)
    {
        // No icon is supplied; only the label from getLabel identifies this tab.
        return null;
    }

    /**
     * Takes the segment list as objects[0] and returns nothing; results reach the UI only through
     * the fragment's string fields.
     */
    public static class ComputeStatsTask extends AsyncTask<ArrayList<SegmentData>, Void, Void>
    {

        /**
         * A weak reference lets the fragment be collected while the task is still running.
         */
        public WeakReference<HistoryEntryInfoFragment> fragment;

        public ComputeStatsTask(HistoryEntryInfoFragment fragment)
        {
            this.fragment = new WeakReference<HistoryEntryInfoFragment>(fragment);
        }

        @Override
        public Void doInBackground(ArrayList<SegmentData>[] objects)
        {
            final HistoryEntryInfoFragment fragment = this.fragment.get();
            // The fragment may have been collected or be in removal while the task waited in the
            // queue; in either case there is nothing to fill.
            if (fragment == null) return null;
            if (fragment.isRemoving()) return null;

            try
            {
                // time and speed difference to a neighbouring point
                double xDiff, yDiff;

                ArrayList<SegmentData> performanceEntries = objects[0];

                // An empty list throws here, and the catch records it. The span from the first to
                // the last point's type is then used as seconds: for example 1000 to 8200 gives
                // 7200 s, so durationHours is 2.0.
                SegmentData entry = performanceEntries.get(performanceEntries.size() - 1);
                int previousTier = performanceEntries.get(0).type;
                int deviceDuration = entry.type - previousTier;
                durationHours = deviceDuration / 3600.0;

                int maxBpm = entry.heartRate;
                // The last entry's heartRate is treated as metres. For example, 20000 m over 7200
                // s gives 20000/7200*3.6 = 10.0 km/h.
                double avgSpeed = maxBpm / (double) deviceDuration * 3.6;

                // Starting from the first point's own cadence and type means index 0 adds nothing
                // to either time sum.
                int prevBPM = performanceEntries.get(0).cadence;
                int currentBPM;

                // Sentinels that the first iteration always replaces in a non-empty list, so
                // bpmRange is the true spread of cadence.
                int bpmMin = Integer.MAX_VALUE;
                int bpmMax = Integer.MIN_VALUE;

                int tierRising = 0;
                int tierDecline = 0;

                float maxSpeed = 0.0f;

                for (int i = 0; i < performanceEntries.size(); i++)
                {
                    entry = performanceEntries.get(i);
                    currentBPM = entry.cadence;

                    if (currentBPM > bpmMax) bpmMax = currentBPM;
                    if (currentBPM < bpmMin) bpmMin = currentBPM;

                    // The time since the previous point goes to tierRising when cadence went up
                    // and to tierDecline when it went down. Equal values add to neither sum.
                    if (currentBPM > prevBPM)
                    {
                        tierRising += (entry.type - previousTier);
                    }
                    if (currentBPM < prevBPM)
                    {
                        tierDecline += (entry.type - previousTier);
                    }

                    previousTier = entry.type;
                    prevBPM = currentBPM;

                    // A candidate maximum below three times avgSpeed is accepted directly. For
                    // example, with avgSpeed 10, a value of 25 is accepted, while 35 goes through
                    // the slope test.
                    if (entry.altitude > maxSpeed)
                    {
                        if (entry.altitude < 3.0 * avgSpeed)
                        {
                            maxSpeed = entry.altitude;
                        }
                        else
                        {
                            // a value of three times the average or more only counts
                            // when the change towards the neighbouring points stays small
                            double slope1, slope2;
                            if (i == 0)
                            {
                                xDiff = performanceEntries.get(1).type - entry.type;
                                yDiff = performanceEntries.get(1).altitude - entry.altitude;
                                // If two points share a type, xDiff is 0 and the slope becomes
                                // infinite or NaN. Both of these fail the (-4, 4) test, so the
                                // value is rejected.
                                slope1 = yDiff / xDiff;

                                if ((slope1 > -4.0 && slope1 < 4.0)) maxSpeed = entry.altitude;
                            }
                            else if (i == performanceEntries.size() - 1)
                            {
                                xDiff = performanceEntries.get(i - 1).type - entry.type;
                                yDiff = performanceEntries.get(i - 1).altitude - entry.altitude;
                                slope1 = yDiff / xDiff;
                                if ((slope1 > -4.0 && slope1 < 4.0)) maxSpeed = entry.altitude;
                            }
                            else
                            {
                                // point before
                                xDiff = performanceEntries.get(i - 1).type - entry.type;
                                yDiff = performanceEntries.get(i - 1).altitude - entry.altitude;
                                slope1 = yDiff / xDiff;

                                // point after
                                xDiff = performanceEntries.get(i + 1).type - entry.type;
                                yDiff = performanceEntries.get(i + 1).altitude - entry.altitude;
                                slope2 = yDiff / xDiff;

                                // For example, 35 with a neighbour 5 units later at 33 gives a
                                // slope of -0.4, which passes. A neighbour at 10 gives -5, which
                                // rejects the 35.
                                if ((slope1 > -4.0 && slope1 < 4.0) && (slope2 > -4.0 && slope2 < 4.0))
                                    maxSpeed = entry.altitude;
                            }
                        }
                    }
                }

                int bpmRange = bpmMax - bpmMin;
                // For example, ascent 300 plus descent 200 over 2.0 h gives 250 m/h.
                double bpmPerHr = (fragment.ascent + fragment.descent) / durationHours;
                fragment.durationText = MapUtils.formatSecondsAsHms(deviceDuration);
                fragment.distanceText = String.format("%d m", maxBpm);

                // Below 0.1 km/h the energy is shown as "- kcal" instead of a number near zero or
                // below it.
                if (avgSpeed > 0.1)
                {
                    // speed to calories factor
                    calorieFactor = avgSpeed * 0.9652 - 0.1362;
                    TierStateManager topSpeedManager = TierStateManager.getInstance();

                    if (topSpeedManager.hasTierData() && TierState.getInstance().balance != 0.0)
                    {
                        // With avgSpeed 10, calorieFactor is 10*0.9652-0.1362 = 9.516. A balance
                        // of 70 over 2.0 h gives (int) 1332.24 = 1332 kcal. The stored balance is
                        // used only when tier data exists and the balance is non-zero.
                        fragment.energyText = String.format("%d kcal", (int) (calorieFactor * TierState.getInstance().balance * durationHours));
                    }
                    else
                    {
                        // default value of 70 when nothing is stored
                        fragment.energyText = String.format("%d kcal", (int) (calorieFactor * 70.0 * durationHours));
                    }
                }
                else
                {
                    fragment.energyText = "- kcal";
                }

                if (avgSpeed > 0.1)
                {
                    // hydration rates
                    double drinkingRate = avgSpeed * 0.03 + 0.45;

                    // At 10 km/h the rate is 0.75 l per hour, so 2.0 h shows "1.5 l".
                    fragment.hydrationText = String.format("%.1f l", drinkingRate * durationHours);
                }
                else
                {
                    fragment.hydrationText = "- l";
                }

                fragment.averageSpeedText = String.format("%.1f km/h", avgSpeed);
                fragment.topSpeedText = String.format("%.1f km/h", maxSpeed);

                if (avgSpeed > 0.0)
                {
                    // Minutes per km is 60 divided by km/h; for example, 10 km/h gives 6.0 min/km.
                    // The check avoids dividing by zero.
                    fragment.averagePaceText = String.format("%.1f min/km", 60.0 / avgSpeed);
                }
                else
                {
                    fragment.averagePaceText = "- min/km";
                }

                if (maxSpeed > 0.0)
                {
                    // maxSpeed is 0 when no point was accepted, and that case shows "- min/km".
                    fragment.topPaceText = String.format("%.1f min/km", 60.0f / maxSpeed);
                }
                else
                {
                    fragment.topPaceText = "- min/km";
                }

                fragment.ascentText = String.format("%d m", fragment.ascent);
                fragment.descentText = String.format("%d m", fragment.descent);
                fragment.ascendingTimeText = MapUtils.formatSecondsAsHms((int) tierRising);
                fragment.descendingTimeText = MapUtils.formatSecondsAsHms((int) tierDecline);
                // The climb total is divided by the rising time in hours. For example, 300 m over
                // 1800 s is 300/0.5 = 600 m/h; with no rising time the text is "- m/h".
                fragment.ascendingSpeedText = tierRising > 0 ? String.format("%.0f m/h", fragment.ascent / (tierRising / 3600.0)) : "- m/h";
                fragment.descendingSpeedText = tierDecline > 0 ? String.format("%.0f m/h", fragment.descent / (tierDecline / 3600.0)) : "- m/h";

                // The minimum and maximum come from the cadence values gathered in the loop and
                // are formatted as metres.
                fragment.minAltitudeText = String.format("%d m", bpmMin);
                fragment.maxAltitudeText = String.format("%d m", bpmMax);
                fragment.altitudeRangeText = String.format("%d m", bpmRange);

                fragment.verticalSpeedText = String.format("%.0f m/h", bpmPerHr);
            }
            catch(Exception e)
            {
                // Any failure, including a bad index on a short list or a null list, is recorded.
                // The remaining text fields keep their earlier values.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid)
        {
            // This runs on the UI thread after doInBackground, so it can read the strings that
            // method stored and touch the views.
            super.onPostExecute(aVoid);

            final HistoryEntryInfoFragment fragment = this.fragment.get();
            if (fragment == null) return;
            if (fragment.isRemoving()) return;

            try
            {
                // A text that was never computed is still null when it is passed to setText here.
                fragment.energyView.setText(fragment.energyText);
                fragment.hydrationView.setText(fragment.hydrationText);
                fragment.durationView.setText(fragment.durationText);
                fragment.distanceView.setText(fragment.distanceText);
                fragment.averageSpeedView.setText(fragment.averageSpeedText);
                fragment.topSpeedView.setText(fragment.topSpeedText);
                fragment.averagePaceView.setText(fragment.averagePaceText);
                fragment.topPaceView.setText(fragment.topPaceText);
                fragment.ascentView.setText(fragment.ascentText);
                fragment.descentView.setText(fragment.descentText);
                fragment.ascendingTimeView.setText(fragment.ascendingTimeText);
                fragment.descendingTimeView.setText(fragment.descendingTimeText);
                fragment.ascendingSpeedView.setText(fragment.ascendingSpeedText);
                fragment.descendingSpeedView.setText(fragment.descendingSpeedText);
                fragment.minAltitudeView.setText(fragment.minAltitudeText);
                fragment.maxAltitudeView.setText(fragment.maxAltitudeText);
                fragment.altitudeRangeView.setText(fragment.altitudeRangeText);
                fragment.verticalSpeedView.setText(fragment.verticalSpeedText);

                // loadingDialog Manager
                //
                // This tab sets bit 0x02; the loading dialog is only
                // dismissed once both bits (0x03) are set
                HistoryEntry_Activity activity = (HistoryEntry_Activity) fragment.context;

                // The compound assignment writes bit 0x02 into the activity field before the
                // comparison, so the bit stays set even when the dialog remains open. Whichever
                // side sets its bit last sees 0x03 and dismisses the dialog.
                if ((activity.currentTab |= 0x02) == 0x03)
                {
                    activity.loadingDialog.dismiss();
                    activity.loadingDialog = null;
                }
            }
            catch(Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
