/*
 * Drives BatteryEstimator under Robolectric by replacing the sticky ACTION_BATTERY_CHANGED intent
 * and advancing the main looper's clock. Each (level, charging, remaining) callback is collected
 * in estimates. The estimator reports once when update is called and again each time the looper
 * moves by the interval it was given, so a new reading only counts after such a step. The first
 * test traces one discharge step and a switch to charging. The second traces the weighting of
 * three history windows, and the third the cases that give no estimate.
 */
package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// instrumented so that its clock is the one the looper advances
@Config(instrumentedPackages = "app.battery")
public class BatteryEstimatorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {level as a 0..1 fraction, charging flag, seconds left}, with
     * Integer.MAX_VALUE in the last slot when there is no estimate.
     */
    private final List<Object[]> estimates = new ArrayList<>();

    /**
     * Replaces the sticky battery intent with level out of a scale of 100, so a level of 80 reads
     * as 0.8.
     */
    private void battery(int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        context.sendStickyBroadcast(intent);
    }

    @Test
    public void dischargeOverTimeGivesTheTimeLeftAboveFifteenPercent() {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        BatteryEstimator estimator = new BatteryEstimator(context);
        // The interval is 600000 ms, matching the 600 s steps the looper is advanced by below; the
        // first callback comes at once, with no history to give a rate.
        estimator.update((level, charging, remaining) -> estimates.add(new Object[]{level, charging, remaining}), 600000);
        assertEquals(1, estimates.size());
        assertEquals(0.8f, (float) estimates.get(0)[0], 1e-6);
        assertEquals(Integer.MAX_VALUE, estimates.get(0)[2]);

        // ten minutes later, ten points lower: 55 points left at 10 points per 600 s
        battery(70, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Advancing the looper by exactly one interval yields exactly one more callback, as the
        // size check shows.
        ShadowLooper.idleMainLooper(600000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, estimates.size());
        assertFalse((boolean) estimates.get(1)[1]);
        assertEquals(3300, (int) estimates.get(1)[2], 1);

        // charging drops the history and the estimate
        battery(71, BatteryManager.BATTERY_STATUS_CHARGING);
        ShadowLooper.idleMainLooper(600000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue((boolean) estimates.get(2)[1]);
        assertEquals(Integer.MAX_VALUE, estimates.get(2)[2]);
        assertTrue(estimator.samples.isEmpty());
    }

    @Test
    public void recentAndEarlierWindowsWeighMoreThanTheWholeHistory() {
        battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING);
        new BatteryEstimator(context).update((level, charging, remaining) -> estimates.add(new Object[]{level, charging, remaining}), 600000);
        // Three steps of 600 s leave four readings, at 90, 80, 70 and 68, and estimates.get(3) is
        // the callback after the last one.
        for (int level : new int[]{80, 70, 68}) {
            battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING);
            ShadowLooper.idleMainLooper(600000, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // 53 points left: 15900 s at the last 2 points per 600 s, 5300 s at the last 12 per 1200 s and
        // 4336 s at 22 per 1800 s, weighed 1, 4 and 2 in 7
        assertEquals(6539, (int) estimates.get(3)[2], 2);
    }

    @Test
    public void belowFifteenPercentOrWithoutAScaleThereIsNoEstimate() {
        // At 14 percent the level is already under the 15 percent floor, so even a 4-point drop
        // within 1 s gives MAX_VALUE rather than a time.
        battery(14, BatteryManager.BATTERY_STATUS_DISCHARGING);
        BatteryEstimator estimator = new BatteryEstimator(context);
        estimator.update((level, charging, remaining) -> estimates.add(new Object[]{level, charging, remaining}), 1000);
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Integer.MAX_VALUE, estimates.get(1)[2]);

        // Without EXTRA_SCALE the reported level is 1.0 even though EXTRA_LEVEL is 50.
        Intent noScale = new Intent(Intent.ACTION_BATTERY_CHANGED);
        noScale.putExtra(BatteryManager.EXTRA_LEVEL, 50);
        context.sendStickyBroadcast(noScale);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1.0f, (float) estimates.get(2)[0], 0);
    }
}
