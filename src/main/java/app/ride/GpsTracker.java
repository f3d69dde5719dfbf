/*
 * Wraps the Android LocationManager to take fixes from two providers, GPS and network, and reports
 * them to one TrackerListener. setInterval runs startTask, at once or after the start delay, on a
 * main-looper handler; startTask requests network updates and then GPS updates. A GPS fix passes
 * only while the satellite count is unknown (-1) or at least 3. Such a fix stops network updates,
 * cancels any pending timeout and is passed on. gpsActive and networkActive record which
 * registrations succeeded, so the stop methods remove only those. stop cancels every pending
 * handler task before removing both listeners.
 */
package app.ride;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class GpsTracker {
    /**
     * Passes each network fix on with satellites -1 and fromGps false, and ignores status and
     * provider-state callbacks.
     */
    public LocationListener networkListener;
    public LocationManager locationManager;
    public LocationListener gpsListener;
    /**
     * Set only after the GPS request succeeds, so a failed request leaves nothing for stop or
     * startGps to remove.
     */
    public boolean gpsActive;
    public TrackerListener listener;
    public boolean networkActive;
    /**
     * Latest satellite count from GPS status extras, or -1 before the first report; it decides
     * whether GPS fixes are passed on.
     */
    public int satellites;

    public interface TrackerListener {
        void satellitesChanged(int count);

        void locationReceived(Location location, int satellites, boolean fromGps);

        void providerEnabled();

        void providerDisabled();

        /**
         * No usable GPS fix came within the timeout armed by restartTimeout. Listeners that never
         * arm it need not implement this.
         */
        default void locationTimeout() {
        }
    }


    public GpsTracker(Context context, TrackerListener trackerListener) {
        // "location" is the value of Context.LOCATION_SERVICE.
        this.locationManager = (LocationManager) context.getSystemService("location");
        this.listener = trackerListener;
        // -1 lets GPS fixes through before any status report has arrived.
        this.satellites = -1;
        this.gpsActive = false;
        this.networkActive = false;
        this.gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                GpsTracker tracker = GpsTracker.this;
                // A fix is dropped with no callback while 1 or 2 satellites are reported; network
                // updates then keep running and any armed timeout still fires. With a count of 0,
                // fixes are dropped too.
                if (tracker.satellites == -1 || tracker.satellites >= 3) {
                    // A usable GPS fix makes network updates unnecessary
                    tracker.stopNetwork();
                    // and meets the timeout; the listener may arm it again for the next fix
                    tracker.handler.removeCallbacks(tracker.timeoutTask);
                    tracker.listener.locationReceived(location, tracker.satellites, true);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // The listener is told only when the satellite count changes.
                if (extras != null && provider.equals("gps") && status == LocationProvider.AVAILABLE) {
                    // A missing "satellites" key reads as 0, which blocks later GPS fixes until a
                    // higher count arrives.
                    int count = extras.getInt("satellites", 0);
                    if (GpsTracker.this.satellites != count) {
                        GpsTracker.this.satellites = count;
                        GpsTracker.this.listener.satellitesChanged(count);
                    }
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                GpsTracker.this.listener.providerEnabled();
            }

            @Override
            public void onProviderDisabled(String provider) {
                GpsTracker.this.listener.providerDisabled();
            }
        };
        this.networkListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                GpsTracker.this.listener.locationReceived(location, -1, false);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }


    /**
     * Tries the gps, network and passive providers in that order and returns the first cached fix.
     * Returns null if none has one or if permission is missing; the SecurityException is recorded
     * in Crashlytics.
     */
    public Location lastKnownLocation() {
        try {
            Location gpsLocation = this.locationManager.getLastKnownLocation("gps");
            if (gpsLocation != null) {
                return gpsLocation;
            }
            Location networkLocation = this.locationManager.getLastKnownLocation("network");
            if (networkLocation != null) {
                return networkLocation;
            }
            Location passiveLocation = this.locationManager.getLastKnownLocation("passive");
            if (passiveLocation != null) {
                return passiveLocation;
            }
            return null;
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }


    /**
     * Any earlier GPS registration is removed first, so a restart replaces the old interval. A
     * minimum distance of 0 lets time alone pace the updates. If the request throws, gpsActive
     * stays false.
     */
    public void startGps(long intervalMs) {
        if (this.gpsActive) {
            this.locationManager.removeUpdates(this.gpsListener);
            this.gpsActive = false;
        }
        try {
            this.locationManager.requestLocationUpdates("gps", intervalMs, 0.0f, this.gpsListener);
            this.gpsActive = true;
        } catch (SecurityException | IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void startNetwork(long intervalMs) {
        // Removing the old registration first gives the same replace-on-restart behaviour as
        // startGps.
        stopNetwork();
        try {
            this.locationManager.requestLocationUpdates("network", intervalMs, 0.0f, this.networkListener);
            this.networkActive = true;
        } catch (SecurityException | IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void stop() {
        // Passing null removes both a delayed startTask and an armed timeoutTask, so neither can
        // re-register or report after stop.
        handler.removeCallbacksAndMessages(null);
        if (this.gpsActive) {
            this.locationManager.removeUpdates(this.gpsListener);
            this.gpsActive = false;
        }
        stopNetwork();
    }

    /**
     * Also called by the GPS listener on its first usable fix, which ends the network fallback.
     */
    public void stopNetwork() {
        if (this.networkActive) {
            this.locationManager.removeUpdates(this.networkListener);
            this.networkActive = false;
        }
    }

    /**
     * Extra time, beyond the requested interval, that restartTimeout allows for the next GPS fix.
     */
    public static final long LOCATION_TIMEOUT_MS = 30000L;

    /**
     * Both startTask and timeoutTask run on the main thread through this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read when startTask actually runs, not when setInterval is called. restartTimeout also reads
     * it.
     */
    public long intervalMs;
    public long startDelayMs;

    public final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Armed only by restartTimeout; a usable GPS fix, restartTimeout itself and stop
            // cancel it.
            listener.locationTimeout();
        }
    };

    /**
     * Delay before the updates requested by the next setInterval begin.
     */
    public void setStartDelay(long delayMs) {
        this.startDelayMs = delayMs;
    }

    /**
     * (Re)requests GPS and network updates every intervalMs (0: as often as the provider can),
     * after the start delay. As on any start, network updates run until the first usable GPS fix.
     */
    public void setInterval(final long intervalMs) {
        this.intervalMs = intervalMs;
        // Any delayed start not yet run is dropped, so only the latest call's start takes effect.
        handler.removeCallbacks(startTask);
        if (startDelayMs > 0) {
            // For example, a start delay of 5000 ms and an interval of 1000 ms give one-second
            // updates that begin 5 s later.
            handler.postDelayed(startTask, startDelayMs);
        } else {
            startTask.run();
        }
    }

    public final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Network goes first so coarse fixes arrive while GPS has no usable fix; GPS's first
            // usable fix then stops them.
            startNetwork(intervalMs);
            startGps(intervalMs);
        }
    };

    /**
     * Expects the next usable GPS fix within the interval plus LOCATION_TIMEOUT_MS; if none comes,
     * the listener's locationTimeout is called once.
     */
    public void restartTimeout() {
        handler.removeCallbacks(timeoutTask);
        // For example, intervalMs 1000 gives a timeout at 31000 ms unless a usable GPS fix cancels
        // it first.
        handler.postDelayed(timeoutTask, intervalMs + LOCATION_TIMEOUT_MS);
    }
}
