/*
 * Estimates the remaining battery time while the device is discharging. Each update call reads the
 * sticky battery broadcast and turns level over scale into a charge fraction. It then appends a
 * timestamped sample and mixes discharge rates taken over the whole history and over recent
 * windows. The result goes to the EstimateListener, and the call reposts itself on the handler.
 * Samples cover only the current discharge, because a charging or full status empties the list.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

public class BatteryEstimator {
    public class BatterySample {
        public long timeMillis;
        public float level;
        
        public BatterySample(long timeMillis, float level) {
            this.timeMillis = timeMillis;
            this.level = level;
        }
    }
    
    
    public Intent batteryIntent;
    public ArrayList<BatterySample> samples;
    public int remainingSeconds = Integer.MAX_VALUE;
    public Handler handler;
    private final Context context;
    
    /**
     * The no-argument Handler binds to the calling thread's Looper, so construction must happen on
     * a thread that has one. Every later update then runs on that thread.
     */
    public BatteryEstimator(final Context context) {
        this.context = context;
        this.batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        handler = new Handler();
        samples = new ArrayList<>();
    }
    
    public void update(final EstimateListener listener, final long ms) {
        // the sticky battery broadcast only holds the state at the time it is read
        Intent latest = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (latest != null) {
            batteryIntent = latest;
        }
        float level = batteryIntent.getIntExtra("level", 0);
        float scale = batteryIntent.getIntExtra("scale", 0);
        int status = batteryIntent.getIntExtra("status", -1);
        float charge;
        // A missing or zero level or scale gives a full charge of 1.0 instead of a division by
        // zero. The clamp below caps a level reported above its scale.
        if (level > 0.0 && scale > 0.0) {
            charge = level / scale;
        }
        else {
            charge = 1.0f;
        }
        if (charge > 1.0f) {
            charge = 1.0f;
        }
        // status 2 is charging, 5 is full
        if (status != 2 && status != 5) {
            final BatterySample sample = new BatterySample(System.currentTimeMillis(), charge);
            samples.add(sample);
            // charge left above the 15% mark
            final double usable = sample.level - 0.15f;
            if (usable < 0.0) {
                remainingSeconds = Integer.MAX_VALUE;
            }
            else {
                // With a single sample, or when charge has risen since the first sample, the drop
                // is not positive and no estimate is produced.
                double totalDrop = samples.get(0).level - sample.level;
                if (totalDrop <= 0.0) {
                    remainingSeconds = Integer.MAX_VALUE;
                }
                else {
                    double totalElapsed = sample.timeMillis - samples.get(0).timeMillis;
                    if (totalElapsed != 0.0) {
                        // discharge per second since the first sample
                        double overallRate = totalDrop / (totalElapsed / 1000.0);
                        // Walks back from the sample before the newest, stopping before index 0,
                        // to find the most recent sample at least 0.01 above the current level.
                        // The second scan uses a 0.1 gap.
                        int index = samples.size() - 2;
                        BatterySample nearSample;
                        while (true) {
                            if (index <= 0) {
                                nearSample = null;
                                break;
                            }
                            if (samples.get(index).level - sample.level >= 0.01f) {
                                nearSample = samples.get(index);
                                break;
                            }
                            index--;
                        }
                        if (nearSample == null) {
                            // Example with only two samples, 0.80 at 0 s and 0.70 at 3600 s:
                            // overallRate is 0.10/3600 per second and usable is 0.55, giving 0.55
                            // * 36000 = 19800 s.
                            this.remainingSeconds = (int) (usable / overallRate);
                        }
                        else {
                            int farIndex = samples.size() - 2;
                            BatterySample farSample;
                            while (true) {
                                if (farIndex <= 0) {
                                    farSample = null;
                                    break;
                                }
                                if (samples.get(farIndex).level - sample.level >= 0.1f) {
                                    farSample = samples.get(farIndex);
                                    break;
                                }
                                farIndex--;
                            }
                            final double nearDrop = nearSample.level - sample.level;
                            final long timeMillis = sample.timeMillis;
                            final double nearElapsed = timeMillis - nearSample.timeMillis;
                            final double nearRate = nearDrop / (nearElapsed / 1000.0);
                            // weighted mix of the estimates from the different sample windows
                            if (farSample == null) {
                                // Each term is usable charge over one window's rate. Without a far
                                // sample the weights are 1/3 near and 2/3 overall. With one, they
                                // are 1/7 near, 4/7 far and 2/7 overall.
                                remainingSeconds = (int) (usable / nearRate * 0.3333333333333333 + usable / overallRate * 0.6666666666666666);
                            }
                            else {
                                final double farDrop = farSample.level - sample.level;
                                final double farElapsed = timeMillis - farSample.timeMillis;
                                remainingSeconds = (int) (usable / nearRate * 0.14285714285714285
                                        + (usable / (farDrop / (farElapsed / 1000.0)) * 0.5714285714285714 + usable / overallRate * 0.2857142857142857));
                            }
                        }
                    }
                    else {
                        remainingSeconds = Integer.MAX_VALUE;
                    }
                }
            }
        }
        else {
            // Charging or full resets the history, so the next discharge is measured only from
            // fresh samples.
            remainingSeconds = Integer.MAX_VALUE;
            samples.clear();
        }
        listener.onEstimate(charge, status == 2 || status == 5, remainingSeconds);
        // Every call schedules the next one with the same listener and interval. One call
        // therefore starts an endless chain, and a second call starts a second chain.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                update(listener, ms);
            }
        }, ms);
    }
}
