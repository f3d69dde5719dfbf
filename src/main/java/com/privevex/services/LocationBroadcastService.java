/*
 * Runs a foreground tracking session that turns GPS fixes into running totals (distance, smoothed
 * altitude, elevation gain and loss) and sends them as fixed-layout UDP packets. Bound clients
 * drive it through Messenger messages handled by IncomingHandler, and every reply or status goes
 * out through sendBroadcastMessage. GpsTracker callbacks feed locationReceived, which warms up,
 * accumulates totals, fills the prebuilt packets, stores a sample every 15 s of GPS time and picks
 * the next GPS interval, wake lock and alarm. Server replies reach onMessageReceived, which drops
 * acknowledged sample timestamps and resends the rest. A one-second timer repaints the
 * notification from the same shared fields.
 */
package com.privevex.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.graphics.drawable.IconCompat;

import androidx.core.app.NotificationCompat;

import app.codec.MapUtils;
import app.battery.BatteryEstimator;
import app.service.bridge.IntervalAdjuster;
import app.feed.PrivateEvent;
import app.feed.RaceInfo;
import app.ride.GpsTracker;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import model.parcel.SegmentData;
import app.bluetooth.notify.BluetoothSensorManager;
import settings.PreferenceStore;
import app.tier.state.TierStateManager;
import app.util.ServerClock;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.privevex.R;
import com.privevex.activities.Tracking_Activity;
import com.privevex.notifications.AthleteNotificationHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class LocationBroadcastService extends Service
        implements GpsTracker.TrackerListener, MessageListener {

    /**
     * Each packet array is allocated once in onCreate with its type byte at index 0. startTracking
     * copies the token header in, and locationReceived overwrites the measurement bytes in place
     * on every fix, so the same arrays are reused for every send.
     */
    public byte[] athletePacket;
    public byte[] userPacket;
    public byte[] athleteLivePacket;
    public byte[] userLivePacket;
    /**
     * Sync packets are rebuilt for each session in handler message 1, and at most one of them is
     * non-null, matching userType. onMessageReceived patches the token bytes of whichever one
     * exists.
     */
    public byte[] athleteSyncPacket;
    public byte[] userSyncPacket;
    /**
     * alarmPending fires the ".alarm" broadcast that wakeReceiver listens for. It is armed when
     * the GPS interval exceeds 15 s and cancelled by the next fix.
     */
    public AlarmManager alarmManager;
    public PendingIntent alarmPending;

    public Context appContext;
    public GpsTracker locationProvider;
    /**
     * Handed an IntervalAdjuster bound to this service with 60000 ms in onCreate; onDestroy clears
     * every pending callback of its handler.
     */
    public BatteryEstimator taskScheduler;
    public NotificationManager notificationManager;
    /**
     * Repaints the notification once a second; replaced on each startTracking and cancelled in
     * stopTracking.
     */
    public Timer timer;
    /**
     * Shared between the main thread and the timer thread, so they are only touched under the
     * service's monitor: buildNotification is synchronized and the resets use synchronized (this).
     */
    public NotificationCompat.Builder notificationBuilder;
    public NotificationCompat.BigTextStyle bigTextStyle;
    public PendingIntent activityIntent;
    public PendingIntent detailIntent;
    /**
     * Partial wake lock, kept held while the GPS interval is 15 s or less and released for longer
     * intervals, when the alarm takes over waking the device.
     */
    public PowerManager.WakeLock wakeLock;
    public Messenger messenger;

    /**
     * 2 for a race athlete, 4 for a private-event user, 0 when message 1 lacked what either needs.
     * Value 1 takes the separate tail of locationReceived that only relays positions and adapts
     * the interval to speed.
     */
    public int userType = 0;
    public RaceInfo race = null;
    public PrivateEvent privateEvent = null;
    public String athleteNumber = null;
    public String athleteCode = null;
    /**
     * 0 before tracking, 1 after a successful message 1, 2 after message 7. Message 1 is ignored
     * while it is 1.
     */
    public int serviceState = 0;
    /**
     * Origin of the athlete packet's 4-byte time offset and of the ETA average. Set when warm-up
     * ends: 90 minutes before a race start, the event start, or else the time of that fix.
     */
    public long startTime;
    public double latitude;
    public double longitude;
    /**
     * Bits 0-3 hold accuracy / 2, where 15 also means unknown. Bit 0x10 means no speed, 0x20 no
     * altitude, 0x40 batteryLevel below 0.3, and 0x80 minFixCount of at most 1.
     */
    public byte accuracyFlags;
    /**
     * Speed of the latest fix; speedKmh is m/s times 3.6, so 10 m/s gives 36 km/h. Both keep their
     * last value when a fix has no speed.
     */
    public double speedMetersPerSecond;
    public double speedKmh;
    /**
     * Accumulated metres since warm-up ended, after the movement threshold, the long-hop factor
     * and the speed blend applied in locationReceived.
     */
    public double distance;
    /**
     * Average from computeAverageAltitude; flushAltitudeSamples keeps it at 0 until four altitude
     * samples exist.
     */
    public double smoothedAltitude;
    public double elevationGain;
    public double elevationLoss;
    /**
     * Set by messages 4, 5 and 7. Gates every status and position broadcast, but not the UDP
     * packets.
     */
    public boolean active = false;
    /**
     * Distance at the last elevation update. Gain or loss is only recomputed once distance has
     * moved past it by more than the larger movement threshold.
     */
    public double lastClimbDistance;
    // smoothed altitude at the last elevation gain/loss update
    public double referenceAltitude;
    /**
     * Altitude samples with the distance and GPS time at which they were taken.
     * computeAverageAltitude replaces the whole list with the window it keeps.
     */
    public ArrayList<TrackPoint> altitudeSamples;
    /**
     * Wall-clock origin for the elapsed and average-speed notification texts. It holds the service
     * creation time until message 1 sets it from the race date or event start, both given in
     * seconds and multiplied by 1000.
     */
    public long startMillis;
    /**
     * Last fix accepted as real movement. The next fix's distance is measured from it, so jitter
     * below the thresholds never moves it and small steps add up until one crosses them.
     */
    public Location lastLocation;
    /**
     * True until a fix meets the accuracy ladder in locationReceived; fixCount counts fixes during
     * that phase and is reset to 0 when it ends.
     */
    public boolean warmingUp;
    public int fixCount;
    public boolean altitudeReady;
    public long gpsTime;
    /**
     * GPS time of the last stored sample. It is 0 at session start, so the first fix after warm-up
     * is sampled at once.
     */
    public long lastSampleTime;
    /**
     * One SegmentData per 15 s of GPS time, kept for the whole session. Message 6 returns the list
     * and server requests resend it.
     */
    public ArrayList<SegmentData> performanceEntries;
    /**
     * Wall time of the last sign of life from the server. Once it is more than 60 s old, fixes go
     * out as live packets carrying the oldest and newest unacknowledged timestamps.
     */
    public long lastActivityTime;
    /**
     * Server-clock times of samples the server has not acknowledged yet, in the order they were
     * taken.
     */
    public ArrayList<Long> storedTimestamps;
    /**
     * The first 8 bytes of athleteToken go into athlete packets and the first 12 bytes of
     * userToken into user packets.
     */
    public byte[] athleteToken;
    public byte[] userToken;
    /**
     * True while an alarm may be armed, so the next fix knows to cancel it.
     */
    public boolean alarmPendingFlag = false;

    /**
     * Read in message 1 on API 23 and later; chooses between plain exact or windowed alarms and
     * the allow-while-idle variants.
     */
    public boolean ignoringBatteryOptimizations = false;

    /**
     * Runs when the alarm fires and takes the wake lock, so the device stays awake until the next
     * fix is handled and the lock is released again.
     */
    public BroadcastReceiver wakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    };

    /**
     * When true, the interval calculation uses battery level 1.0f instead of batteryLevel.
     */
    public boolean charging = false;
    public float batteryLevel = 100.0f;
    /**
     * Used only on the userType 1 path, to remember which of the three GPS intervals was last
     * requested.
     */
    public byte speedTier;

    /**
     * -1 means not yet known, and no satellite status is broadcast then.
     */
    public int satelliteCount;
    /**
     * Estimated seconds left to the race distance; Integer.MAX_VALUE until 1000 m are covered, and
     * again once the distance is reached.
     */
    public int goalEtaSeconds = Integer.MAX_VALUE;
    /**
     * Floor mixed into the limit on the race interval more than 30 minutes after the start.
     */
    public int minIntervalMillis = 2500;
    /**
     * Only read, to set the 0x80 bit of accuracyFlags.
     */
    public int minFixCount = 4;
    /**
     * Last interval passed to setInterval by the interval logic. Setting it to 0 makes the next
     * computed value differ, so that value is applied.
     */
    public long lastRequestInterval;

    /**
     * One altitude sample, tagged with the accumulated distance and GPS time at which it was
     * taken, so windows can be cut by distance or by time.
     */
    public class TrackPoint {
        public double altitude;
        public double distance;
        public long timestamp;

        public TrackPoint(double altitude, double distance, long timestamp) {
            this.altitude = altitude;
            this.distance = distance;
            this.timestamp = timestamp;
        }

    }

    /**
     * The messenger is created on the first bind and reused, so every client talks to the same
     * IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (messenger == null) {
            messenger = new Messenger(new IncomingHandler(this));
        }
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        appContext = getBaseContext();

        // Preferences are loaded first because the refresh delay and relaxedDelay read later come
        // from PreferenceStore.
        PreferenceStore.loadPreferences(appContext);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created once here but only acquired when a session starts or a short interval is chosen.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "muvn::WakeLock");

        IntentFilter intentFilter = new IntentFilter("com.privevex.services.LocationBroadcastService.alarm");
        // Registered for the same action that alarmPending broadcasts, so each alarm reaches
        // wakeReceiver.
        registerReceiver(wakeReceiver, intentFilter);

        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("com.privevex.services.LocationBroadcastService.alarm");
        // Request code 0 with flags 0 gives one reusable PendingIntent, which is what
        // alarmManager.cancel later matches.
        alarmPending = PendingIntent.getBroadcast(appContext, 0, alarmIntent, 0);

        startMillis = System.currentTimeMillis();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has no sound, so the once-a-second notification updates stay silent.
            NotificationChannel channel = new NotificationChannel("default", getString(R.string.muvn_app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Type + Athlete Token (8) + Time (4) + Latitude (4) + Longitude (4) + Speed (2) + Distance (3) + Altitude (2) + Elevation Gain (2) + Elevation Loss (2) + Heart Rate (1)
        athletePacket = new byte[1 + 8 + 4 + 4 + 4 + 2 + 3 + 2 + 2 + 2 + 1];
        // Only the first byte returned by MapUtils.intToBytes is kept as the type byte. This
        // packet is 33 bytes long.
        athletePacket[0] = MapUtils.intToBytes(40)[0];

        // Type + User Token (12) + Event ID (4) + Event Token Type (2) + Time (4) + Latitude (4) + Longitude (4) + Speed (2) + Distance (3) + Altitude (2) + Elevation Gain (2) + Elevation Loss (2) + Heart Rate (1)
        userPacket = new byte[1 + 12 + 4 + 2 + 4 + 4 + 4 + 2 + 3 + 2 + 2 + 2 + 1];
        // The user packet is 43 bytes long; the event fields sit at offsets 13 and 17 and the time
        // at 19.
        userPacket[0] = MapUtils.intToBytes(46)[0];

        // Athlete packet + Oldest Timestamp (4) + Newest Timestamp (4)
        athleteLivePacket = new byte[1 + 8 + 4 + 4 + 4 + 2 + 3 + 2 + 2 + 2 + 1 + 4 + 4];
        // 41 bytes; the oldest and newest timestamps are written at offsets 33 and 37.
        athleteLivePacket[0] = MapUtils.intToBytes(41)[0];

        // User packet + Oldest Timestamp (4) + Newest Timestamp (4)
        userLivePacket = new byte[1 + 12 + 4 + 2 + 4 + 4 + 4 + 2 + 3 + 2 + 2 + 2 + 1 + 4 + 4];
        // 51 bytes; the oldest and newest timestamps are written at offsets 43 and 47.
        userLivePacket[0] = MapUtils.intToBytes(47)[0];

        // This service is the tracker's listener, so fixes, satellite counts, provider changes and
        // timeouts all arrive in the callbacks below.
        locationProvider = new GpsTracker(appContext, this);

        taskScheduler = new BatteryEstimator(this);
        taskScheduler.update(new IntervalAdjuster(this), 60000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again with all fields at their defaults.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        athleteNumber = null;
        athleteCode = null;

        // Location callbacks and UDP traffic are stopped before the alarm, receiver and
        // notification are torn down.
        locationProvider.stop();
        UdpClient.getInstance().unregister(this);

        if (alarmManager != null) {
            alarmManager.cancel(alarmPending);
        }
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wakeReceiver);

        // Cancels the notification timer and removes the foreground notification.
        stopTracking();

        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        taskScheduler.handler.removeCallbacksAndMessages(null);
        // Checked first, since releasing a lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    public static class IncomingHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding the service alive; once it is gone,
         * messages are dropped.
         */
        public final WeakReference<LocationBroadcastService> serviceRef;

        public IncomingHandler(LocationBroadcastService service) {
            serviceRef = new WeakReference<LocationBroadcastService>(service);
        }

        @Override
        public void handleMessage(Message message) {
            LocationBroadcastService service = serviceRef.get();
            if (service == null) {
                return;
            }

            Bundle bundle;
            switch (message.what) {
                // Starts a session from the bundle. A race wins over a private event, and without
                // either the session is not started.
                case 1: {
                    if (service.serviceState == 1) {
                        break;
                    }

                    bundle = message.getData();
                    if (bundle.containsKey("race")) {
                        service.race = bundle.getParcelable("race");
                        service.privateEvent = null;
                        // The race date is in seconds; multiplying by 1000 gives the wall-clock
                        // origin used by the notification texts.
                        service.startMillis = service.race.date * 1000L;
                        if (bundle.containsKey("athleteNumber")) {
                            service.athleteNumber = bundle.getString("athleteNumber");
                        } else {
                            service.athleteNumber = null;
                        }
                        if (bundle.containsKey("athleteCode")) {
                            service.athleteCode = bundle.getString("athleteCode");
                        } else {
                            service.athleteCode = null;
                        }
                    } else if (bundle.containsKey("privateEvent")) {
                        service.race = null;
                        service.privateEvent = bundle.getParcelable("privateEvent");
                        service.athleteNumber = null;
                        service.athleteCode = null;
                        // Same conversion for the private event start.
                        service.startMillis = service.privateEvent.startTime * 1000L;
                    } else {
                        service.race = null;
                        service.privateEvent = null;
                        service.athleteNumber = null;
                        service.athleteCode = null;
                        break;
                    }
                    if (bundle.containsKey("athleteToken")) {
                        service.athleteToken = bundle.getByteArray("athleteToken");
                    } else {
                        service.athleteToken = null;
                    }

                    // The user token always comes from TierStateManager, even for race athletes,
                    // where it is used in the 43-type replies.
                    service.userToken = TierStateManager.getInstance().getPayload();

                    // 2: athlete of a race, 4: user of a private event
                    if (service.race != null && service.athleteToken != null) {
                        service.userType = 2;
                    } else if (service.privateEvent != null && service.userToken != null) {
                        service.userType = 4;
                    } else {
                        // Without a usable token nothing starts: serviceState stays as it was,
                        // although race or privateEvent stays set.
                        service.userType = 0;
                        break;
                    }
                    // Set before startTracking because the state is copied into the notification
                    // intents.
                    service.serviceState = 1;

                    if (!service.wakeLock.isHeld()) {
                        service.wakeLock.acquire();
                    }

                    // The result picks the alarm variant used when the GPS interval is longer than
                    // 15 s.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String packageName = service.getPackageName();
                        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            service.ignoringBatteryOptimizations = true;
                        } else {
                            service.ignoringBatteryOptimizations = false;
                        }
                    }

                    // Counts as server activity, so the first packets go out in the plain format
                    // rather than the live one.
                    service.lastActivityTime = System.currentTimeMillis();

                    // The first notification shown here still reads distance and elevation from
                    // before the resets below; the timer's first repaint, 1 s later, shows the
                    // reset values.
                    service.startTracking();

                    if (service.userType == 4 && service.userToken != null && service.privateEvent != null) {
                        // Type + User Token (12) + Event ID (4) + Event Token Type (2)
                        service.userSyncPacket = new byte[1 + 12 + 4 + 2];
                        service.userSyncPacket[0] = MapUtils.intToBytes(48)[0];
                        System.arraycopy(service.userToken, 0, service.userSyncPacket, 1, 12);
                        System.arraycopy(MapUtils.longToBytes(service.privateEvent.eventId), 0, service.userSyncPacket, 13, 4);
                        // Only the first 2 bytes of the encoded user type are kept, matching the
                        // Event Token Type field.
                        System.arraycopy(MapUtils.longToBytes(service.privateEvent.userType), 0, service.userSyncPacket, 17, 2);

                        service.athleteSyncPacket = null;
                    } else if (service.userType == 2 && service.athleteToken != null) {
                        // Type + Athlete Token (8), padded to 19 bytes
                        service.athleteSyncPacket = new byte[19];
                        service.athleteSyncPacket[0] = MapUtils.intToBytes(42)[0];
                        // Bytes 9 to 18 stay zero.
                        System.arraycopy(service.athleteToken, 0, service.athleteSyncPacket, 1, 8);

                        service.userSyncPacket = null;
                    } else {
                        service.athleteSyncPacket = null;
                        service.userSyncPacket = null;
                    }

                    bundle = new Bundle();
                    bundle.putInt("state", 0);
                    // The same state 0 that providerDisabled sends; states 1 and 2 follow later
                    // from satellite counts and warm-up.
                    service.sendBroadcastMessage(5, bundle);

                    // Resetting warm-up and altitude readiness makes the first fixes of this
                    // session go through the accuracy ladder again.
                    service.satelliteCount = -1;

                    service.warmingUp = true;
                    service.fixCount = 0;
                    service.altitudeReady = false;

                    service.distance = 0.0d;
                    service.elevationGain = 0.0;
                    service.elevationLoss = 0.0;

                    // Fresh lists so samples and unacknowledged timestamps never carry over from
                    // an earlier session.
                    service.altitudeSamples = new ArrayList<TrackPoint>();

                    service.alarmPendingFlag = false;

                    service.lastSampleTime = 0;
                    service.performanceEntries = new ArrayList<SegmentData>();

                    // Position message 7 always carries "force", with 0.0 and 0.0 when no last
                    // known fix exists.
                    Location location = service.locationProvider.lastKnownLocation();

                    if (location != null) {
                        bundle = new Bundle();
                        bundle.putDouble("latitude", location.getLatitude());
                        bundle.putDouble("longitude", location.getLongitude());
                        bundle.putBoolean("force", true);
                        service.sendBroadcastMessage(7, bundle);
                    } else {
                        bundle = new Bundle();
                        bundle.putDouble("latitude", 0.0);
                        bundle.putDouble("longitude", 0.0);
                        bundle.putBoolean("force", true);
                        service.sendBroadcastMessage(7, bundle);
                    }

                    // Interval 0 asks for fixes as fast as possible during warm-up.
                    // lastRequestInterval is cleared so the first computed interval is applied.
                    service.locationProvider.setStartDelay(0L);
                    service.locationProvider.setInterval(0L);
                    service.lastRequestInterval = 0L;

                    service.storedTimestamps = new ArrayList<Long>();

                    // new Handler() binds to the looper of the thread running handleMessage, so
                    // UDP callbacks come back on that thread.
                    UdpClient.getInstance().registerAndConnect(service, new Handler());

                    break;
                }
                case 2: {
                    // stopSelf leads to onDestroy, which performs all cleanup.
                    service.stopSelf();
                    break;
                }
                case 3: {
                    // Answers with broadcast message 2, carrying state, userType and whichever of
                    // race or privateEvent is set.
                    bundle = new Bundle();
                    bundle.putInt("state", service.serviceState);
                    bundle.putInt("userType", service.userType);
                    if (service.race != null) {
                        bundle.putParcelable("race", service.race);
                    }
                    if (service.privateEvent != null) {
                        bundle.putParcelable("privateEvent", service.privateEvent);
                    }
                    service.sendBroadcastMessage(2, bundle);
                    break;
                }
                case 4: {
                    // Messages 4 and 5 switch broadcasts on and off; tracking and packets continue
                    // either way.
                    service.active = true;
                    break;
                }
                case 5: {
                    service.active = false;
                    break;
                }
                case 6: {
                    bundle = new Bundle();
                    // Totals are truncated to whole metres, so 12.9 m of gain is reported as 12.
                    bundle.putInt("ceg", (int) service.elevationGain);
                    bundle.putInt("cel", (int) service.elevationLoss);
                    bundle.putParcelableArrayList("performanceEntries", service.performanceEntries);
                    service.sendBroadcastMessage(6, bundle);
                    break;
                }
                case 7: {
                    if (service.serviceState == 7) {
                        break;
                    }
                    // Enters state 2 without checking tokens; userType is left as it was, so
                    // locationReceived takes whatever path that value selects.
                    service.serviceState = 2;

                    if (!service.wakeLock.isHeld()) {
                        service.wakeLock.acquire();
                    }

                    bundle = new Bundle();
                    bundle.putInt("state", 0);
                    service.sendBroadcastMessage(5, bundle);

                    service.satelliteCount = -1;

                    service.warmingUp = true;
                    service.fixCount = 0;

                    service.active = true;
                    // Tier 0 is the fastest tier, so the first fix above 6 m/s keeps the interval
                    // 0 set below, while slower fixes switch to 3 s or 9 s.
                    service.speedTier = 0;

                    Location location = service.locationProvider.lastKnownLocation();

                    if (location != null) {
                        bundle = new Bundle();
                        bundle.putDouble("latitude", location.getLatitude());
                        bundle.putDouble("longitude", location.getLongitude());
                        bundle.putBoolean("force", true);
                        service.sendBroadcastMessage(7, bundle);
                    } else {
                        bundle = new Bundle();
                        bundle.putDouble("latitude", 0.0);
                        bundle.putDouble("longitude", 0.0);
                        bundle.putBoolean("force", true);
                        service.sendBroadcastMessage(7, bundle);
                    }

                    service.locationProvider.setStartDelay(0L);
                    service.locationProvider.setInterval(0L);
                    service.lastRequestInterval = 0L;

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds the two notification intents from the current session fields, shows the foreground
     * notification, starts the repaint timer and copies the tokens into the packet headers. It is
     * called again when a token changes, which replaces the intents and rewrites the headers.
     */
    public final void startTracking() {
        Intent intent = new Intent(this, Tracking_Activity.class);
        intent.putExtra("serviceState", serviceState);
        intent.putExtra("userType", userType);
        // The open intent carries the athlete token if present, otherwise the user token; the
        // second intent chooses differently.
        if (athleteToken != null) {
            intent.putExtra("athleteToken", athleteToken);
        } else if (userToken != null) {
            intent.putExtra("userToken", userToken);
        }
        if (athleteNumber != null) {
            intent.putExtra("athleteNumber", athleteNumber);
        }
        if (athleteCode != null) {
            intent.putExtra("athleteCode", athleteCode);
        }
        if (race != null) {
            intent.putExtra("race", race);
        }
        if (privateEvent != null) {
            intent.putExtra("privateEvent", privateEvent);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier intent, so the new extras
        // take effect.
        activityIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        intent = new Intent(this, Tracking_Activity.class);
        // This intent backs the Stop action and carries message 1 plus a snapshot of the totals at
        // the moment startTracking runs.
        intent.putExtra("message", 1);
        intent.putExtra("serviceState", serviceState);
        intent.putExtra("userType", userType);
        if (athleteToken != null) {
            intent.putExtra("athleteToken", athleteToken);
        }
        if (athleteNumber != null) {
            intent.putExtra("athleteNumber", athleteNumber);
        }
        if (athleteCode != null) {
            intent.putExtra("athleteCode", athleteCode);
        } else if (userToken != null) {
            intent.putExtra("userToken", userToken);
        }
        if (race != null) {
            intent.putExtra("race", race);
        }
        if (privateEvent != null) {
            intent.putExtra("privateEvent", privateEvent);
        }
        intent.putExtra("ceg", elevationGain);
        intent.putExtra("cel", elevationLoss);
        intent.putExtra("performanceEntries", performanceEntries);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 keeps it apart from the open intent, which uses 1.
        detailIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Forces buildNotification to create a new builder, so the new PendingIntents are
        // attached.
        synchronized (this) {
            notificationBuilder = null;
            bigTextStyle = null;
        }

        // The same id is used for the timer updates, so each update replaces this notification.
        startForeground(56378766,
            buildNotification(
                    getString(R.string.service_notification_message_tracking_short, elapsedText(), distanceText(), speedPaceText()),
                    getString(R.string.service_notification_message_tracking_long, elapsedText(), averageSpeedText(), speedPaceText(), distanceText(), elevationText())));

        if (timer != null) {
            // A cancelled Timer cannot be reused, so a new one is created each time.
            timer.cancel();
        }
        timer = new java.util.Timer();

        TimerTask timerTask = new java.util.TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, which is why buildNotification is synchronized.
                notificationManager.notify(56378766,
                        buildNotification(
                        getString(R.string.service_notification_message_tracking_short, elapsedText(), distanceText(), speedPaceText()),
                        getString(R.string.service_notification_message_tracking_long, elapsedText(), averageSpeedText(), speedPaceText(), distanceText(), elevationText())));
            }
        };
        // First repaint after 1 s, then every 1 s.
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);

        if (athleteToken != null) {
            // Both the plain and live athlete packets share the token at offset 1.
            System.arraycopy(athleteToken, 0, athletePacket, 1, 8);
            System.arraycopy(athleteToken, 0, athleteLivePacket, 1, 8);
        }
        if (userToken != null && privateEvent != null) {
            // The event id keeps 4 bytes and the event token type keeps 2 bytes of their
            // encodings, at offsets 13 and 17.
            byte[] eventID = MapUtils.longToBytes(privateEvent.eventId);
            byte[] eventTokenType = MapUtils.longToBytes(privateEvent.userType);

            System.arraycopy(userToken, 0, userPacket, 1, 12);
            System.arraycopy(eventID, 0, userPacket, 13, 4);
            System.arraycopy(eventTokenType, 0, userPacket, 17, 2);

            System.arraycopy(userToken, 0, userLivePacket, 1, 12);
            System.arraycopy(eventID, 0, userLivePacket, 13, 4);
            System.arraycopy(eventTokenType, 0, userLivePacket, 17, 2);
        }
    }

    public final void stopTracking() {
        if (timer != null) {
            // Called from onDestroy and before each restart from onMessageReceived.
            timer.cancel();
        }

        synchronized (this) {
            // Clearing the builder makes the next buildNotification start over with fresh intents.
            notificationBuilder = null;
        }

        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * The first call creates the builder with the tap intent, Stop action and high priority; later
     * calls only swap the short and long text. The "title" argument becomes the content text and
     * "text" the expanded text.
     */
    public final synchronized Notification buildNotification(String title, String text) {
        if (notificationBuilder == null) {
            bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);

            notificationBuilder = new NotificationCompat.Builder(this, "default");

            notificationBuilder.setContentTitle(getString(R.string.service_notification_title));
            notificationBuilder.setContentText(title);
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setContentIntent(activityIntent);
            notificationBuilder.setColor(getResources().getColor(R.color.accent));

            PendingIntent detailIntent = this.detailIntent;

            // The Stop action opens Tracking_Activity with the second intent from startTracking.
            notificationBuilder.addAction(R.drawable.stop_button, "Stop", detailIntent);

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            notificationBuilder.setContentText(title);
            bigTextStyle.bigText(text);
        }

        return notificationBuilder.build();
    }

    @Override
    public void providerEnabled() {
        // Fewer than 4 satellites reports state 1 and 4 or more state 2; nothing is sent while the
        // count is unknown (-1) or the service is inactive.
        if (active) {
            if (satelliteCount != -1) {
                Bundle bundle = new Bundle();

                if (satelliteCount < 4) {
                    bundle.putInt("state", 1);
                } else {
                    bundle.putInt("state", 2);
                }
                sendBroadcastMessage(5, bundle);
            }
        }
    }

    @Override
    public void locationTimeout() {
        // Returns to fastest updates after a timeout and clears lastRequestInterval, so the next
        // computed interval is applied again.
        locationProvider.setInterval(0L);
        lastRequestInterval = 0L;
    }

    @Override
    public void providerDisabled() {
        if (active) {
            Bundle bundle = new Bundle();
            bundle.putInt("state", 0);
            sendBroadcastMessage(5, bundle);
        }
    }

    @Override
    public void satellitesChanged(int satellites) {
        // The count is stored even when inactive, so providerEnabled can report it later.
        satelliteCount = satellites;
        if (active) {
            if (satellites != -1) {
                Bundle bundle = new Bundle();

                if (satellites < 4) {
                    bundle.putInt("state", 1);
                } else {
                    bundle.putInt("state", 2);
                }
                sendBroadcastMessage(5, bundle);
            }
        }
    }

    @Override
    public void locationReceived(Location location, int satellites, boolean isLocation) {
        // Any fix cancels a pending wake-up alarm, since the device is awake to handle it.
        if (alarmPendingFlag) {
            alarmManager.cancel(alarmPending);
            alarmPendingFlag = false;
        }

        if (userType != 1) {
            if (userType == 2 || userType == 4) {
                if (warmingUp) {
                    // Each warm-up fix restarts the tracker's timeout.
                    locationProvider.restartTimeout();

                    if (isLocation) {
                        fixCount++;

                        // Warm-up altitude samples carry distance 0.0, and after four of them
                        // flushAltitudeSamples marks altitude ready.
                        if (location.hasAltitude() && location.getAltitude() > 0.0) {
                            altitudeSamples.add(new TrackPoint(location.getAltitude(), 0.0, location.getTime()));
                            flushAltitudeSamples();
                        }

                        // fixCount is already at least 1 here, so once altitude is ready a fix
                        // under 20 m accuracy ends warm-up; at 4 fixes it ends regardless.
                        // Example: third fix at 35 m with altitude ready gives fixCount 3, and 35
                        // < 80 passes.
                        if ((location.getAccuracy() < 10.0f && altitudeReady) ||
                                (fixCount >= 1 && location.getAccuracy() < 20.0f && altitudeReady) ||
                                (fixCount >= 2 && location.getAccuracy() < 40.0f && altitudeReady) ||
                                (fixCount >= 3 && location.getAccuracy() < 80.0f && altitudeReady) ||
                                (fixCount >= 4)) {
                            warmingUp = false;

                            fixCount = 0;

                            // Totals restart at the end of warm-up, so nothing gathered while
                            // warming up counts.
                            distance = 0.0d;
                            elevationGain = 0.0;
                            elevationLoss = 0.0;

                            // times of a race are counted from 90 minutes before its start
                            if (race != null && race.date != 0) {
                                startTime = (race.date - 90 * 60) * 1000L;
                            } else if (privateEvent != null && privateEvent.startTime != 0) {
                                startTime = privateEvent.startTime * 1000L;
                            } else {
                                startTime = location.getTime();
                            }

                            lastClimbDistance = 0.0;

                            // The first accepted fix becomes the reference for distance
                            // measurement.
                            lastLocation = location;

                            if (active) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("state", 2);
                                sendBroadcastMessage(5, bundle);
                            }
                        } else {
                            // State 1 tells listeners a fix arrived but warm-up continues.
                            if (active) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("state", 1);
                                sendBroadcastMessage(5, bundle);
                            }
                        }
                    }
                } else if (isLocation) {
                    // Rebuilt from zero for every fix; see the bit layout on the field.
                    accuracyFlags = 0;

                    if (location.hasAccuracy()) {
                        float accuracy = location.getAccuracy();
                        // Capping before halving keeps the value in 4 bits: 30.99999 / 2 gives 15,
                        // and 7.3 m gives 3.
                        if (accuracy > 30.99999f) {
                            accuracy = 30.99999f;
                        }
                        accuracyFlags |= ((int) (accuracy / 2.0f)) & 0xF;
                    } else {
                        accuracyFlags |= 0xF;
                    }

                    gpsTime = location.getTime();
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    if (location.hasSpeed()) {
                        speedMetersPerSecond = (double) location.getSpeed();
                        // Example: 5 m/s gives 5 / 1000 * 3600 = 18 km/h.
                        speedKmh = (((double) speedMetersPerSecond) / 1000.0f) * 3600;
                    } else {
                        accuracyFlags |= 0x10;
                    }

                    if (!location.hasAltitude()) {
                        accuracyFlags |= 0x20;
                    }
                    if (batteryLevel < 0.3f) {
                        accuracyFlags |= 0x40;
                    }
                    if (minFixCount <= 1) {
                        accuracyFlags |= 0x80;
                    }

                    // Distance and elevation only move above 1 km/h; slower fixes still update
                    // position and the packet.
                    if (location.hasSpeed() && speedKmh > 1.0) {
                        double distance2 = location.distanceTo(lastLocation);

                        // Three times the reported accuracy, capped at 24 m: accuracy 5 gives 15 m
                        // and accuracy 12 gives 24 m. A step must exceed the thresholds of both
                        // fixes to count.
                        float movedThresholdCurrent = location.getAccuracy() * 3.0f;
                        if (movedThresholdCurrent > 24.0f) {
                            movedThresholdCurrent = 24.0f;
                        }
                        float movedThresholdLast = lastLocation.getAccuracy() * 3.0f;
                        if (movedThresholdLast > 24.0f) {
                            movedThresholdLast = 24.0f;
                        }

                        if (distance2 > movedThresholdCurrent && distance2 > movedThresholdLast) {
                            double timeDifference = (location.getTime() - lastLocation.getTime());

                            // Fixes with equal or earlier time than the last accepted one add
                            // nothing.
                            if (timeDifference > 0) {
                                double timeDifference2 = timeDifference / 1000.0;

                                double adjustedDistance = distance2;
                                // For race hops over 16 m without flag 0x20 the distance is scaled
                                // by 0.0808 ln d + 0.8311. Example: d = 100 gives a factor of
                                // about 1.203, so 120.3 m.
                                if (distance2 > 16.0 && race != null && (race.flags & 0x20) == 0) {
                                    adjustedDistance = distance2 * (0.0808d * Math.log(distance2) + 0.8311d);
                                }

                                // blend the measured distance with the distance derived from speed
                                if (timeDifference2 < 30) {
                                    double averageSpeed = (speedMetersPerSecond + (double) lastLocation.getSpeed()) / 2.0;

                                    // Example: a 10 s hop of 120.3 m at an average 10 m/s gives
                                    // 0.6 * 120.3 + 0.4 * 100 = 112.2 m. Hops of 120 s or more
                                    // keep the measured value.
                                    adjustedDistance = adjustedDistance * 0.6d + timeDifference2 * averageSpeed * 0.4d;
                                } else if (timeDifference2 < 60) {
                                    double averageSpeed = (speedMetersPerSecond + (double) lastLocation.getSpeed()) / 2.0;

                                    adjustedDistance = adjustedDistance * 0.8d + timeDifference2 * averageSpeed * 0.2d;
                                } else if (timeDifference2 < 120) {
                                    double averageSpeed = (speedMetersPerSecond + (double) lastLocation.getSpeed()) / 2.0;

                                    adjustedDistance = adjustedDistance * 0.9d + timeDifference2 * averageSpeed * 0.1d;
                                }

                                distance += adjustedDistance;
                            }
                        }

                        if (location.hasAltitude() && location.getAltitude() > 0.0) {
                            // Samples are tagged with the updated distance, so
                            // computeAverageAltitude can cut its window by distance.
                            altitudeSamples.add(new TrackPoint(location.getAltitude(), distance, gpsTime));
                            flushAltitudeSamples();

                            smoothedAltitude = computeAverageAltitude();
                        }

                        if (distance2 > movedThresholdCurrent && distance2 > movedThresholdLast) {
                            // Elevation only changes after enough new distance. Example: with both
                            // thresholds at 15 m and 20 m covered since the last update, gain or
                            // loss becomes the smoothed altitude minus referenceAltitude.
                            if (distance - lastClimbDistance > Math.max(movedThresholdCurrent, movedThresholdLast) && altitudeSamples.size() >= 1) {
                                lastClimbDistance = distance;

                                double altitudeDifference = smoothedAltitude - referenceAltitude;
                                referenceAltitude = smoothedAltitude;
                                if (altitudeDifference > 0.0) {
                                    elevationGain += altitudeDifference;
                                } else if (altitudeDifference < 0.0) {
                                    elevationLoss -= altitudeDifference;
                                }
                            }

                            // Only set when the step cleared both thresholds, so shorter steps
                            // keep measuring from the older fix.
                            lastLocation = location;
                        }
                    }

                    if (userType == 2) {
                        byte[] packet;
                        // Signed-out athletes always send the plain packet; signed-in ones switch
                        // to the live packet after 60 s without server activity.
                        if (!TierStateManager.getInstance().isSignedIn() || System.currentTimeMillis() - lastActivityTime <= 60 * 1000) {
                            packet = athletePacket;
                        } else {
                            packet = athleteLivePacket;
                            if (storedTimestamps.size() > 0) {
                                // Oldest and newest unacknowledged timestamps, or zeros when all
                                // are acknowledged.
                                System.arraycopy(MapUtils.longToBytes(storedTimestamps.get(0)), 0, athleteLivePacket, 33, 4);
                                System.arraycopy(MapUtils.longToBytes(storedTimestamps.get(storedTimestamps.size() - 1)), 0, athleteLivePacket, 37, 4);
                            } else {
                                System.arraycopy(MapUtils.longToBytes(0), 0, athleteLivePacket, 33, 4);
                                System.arraycopy(MapUtils.longToBytes(0), 0, athleteLivePacket, 37, 4);
                            }
                        }

                        byte[] bytes2;

                        // Time is sent as milliseconds since startTime, 4 bytes.
                        bytes2 = MapUtils.longToBytes(gpsTime - startTime);
                        packet[9] = bytes2[0];
                        packet[10] = bytes2[1];
                        packet[11] = bytes2[2];
                        packet[12] = bytes2[3];

                        bytes2 = MapUtils.floatToBytes((float) latitude);
                        packet[13] = bytes2[0];
                        packet[14] = bytes2[1];
                        packet[15] = bytes2[2];
                        packet[16] = bytes2[3];

                        bytes2 = MapUtils.floatToBytes((float) longitude);
                        packet[17] = bytes2[0];
                        packet[18] = bytes2[1];
                        packet[19] = bytes2[2];
                        packet[20] = bytes2[3];

                        // Speed maps 0 to 250 km/h onto 0 to 65535: 36 km/h gives (36 / 250) *
                        // 65535 = 9437. Above 250 km/h the value is 65535.
                        bytes2 = MapUtils.intToBytes(speedKmh > 250.0 ? 65535 : (speedKmh < 0.0 ? 0 : (int) ((speedKmh / 250.0) * 65535.0)));
                        packet[21] = bytes2[0];
                        packet[22] = bytes2[1];

                        // Distance is truncated to whole metres and 3 bytes are kept; altitude and
                        // elevation keep 2 bytes each.
                        bytes2 = MapUtils.intToBytes((int) distance);
                        packet[23] = bytes2[0];
                        packet[24] = bytes2[1];
                        packet[25] = bytes2[2];

                        bytes2 = MapUtils.intToBytes((int) smoothedAltitude);
                        packet[26] = bytes2[0];
                        packet[27] = bytes2[1];

                        bytes2 = MapUtils.intToBytes((int) elevationGain);
                        packet[28] = bytes2[0];
                        packet[29] = bytes2[1];

                        bytes2 = MapUtils.intToBytes((int) elevationLoss);
                        packet[30] = bytes2[0];
                        packet[31] = bytes2[1];

                        if (BluetoothSensorManager.isConnected()) {
                            // Heart rate keeps one byte of its short encoding, and 0 is sent when
                            // no sensor is connected.
                            packet[32] = MapUtils.shortToBytes((short) BluetoothSensorManager.getInstance().heartRate)[0];
                        } else {
                            packet[32] = 0;
                        }

                        // A failed send re-registers with UdpClient to reconnect; this packet
                        // itself is not retried.
                        if (!UdpClient.getInstance().sendPacket(packet)) {
                            UdpClient.getInstance().unregister(this);
                            UdpClient.getInstance().registerAndConnect(this, new Handler());
                        }
                    } else if (userType == 4) {
                        byte[] packet;
                        // User packets use the live format after 60 s without server activity,
                        // whatever the sign-in state.
                        if (System.currentTimeMillis() - lastActivityTime <= 60 * 1000) {
                            packet = userPacket;
                        } else {
                            packet = userLivePacket;
                            if (storedTimestamps.size() > 0) {
                                System.arraycopy(MapUtils.longToBytes(storedTimestamps.get(0)), 0, userLivePacket, 43, 4);
                                System.arraycopy(MapUtils.longToBytes(storedTimestamps.get(storedTimestamps.size() - 1)), 0, userLivePacket, 47, 4);
                            } else {
                                System.arraycopy(MapUtils.longToBytes(0), 0, userLivePacket, 43, 4);
                                System.arraycopy(MapUtils.longToBytes(0), 0, userLivePacket, 47, 4);
                            }
                        }

                        byte[] bytes2;

                        // Unlike the athlete packet, the user packet carries the GPS time itself
                        // rather than an offset from startTime.
                        bytes2 = MapUtils.longToBytes(gpsTime);
                        packet[19] = bytes2[0];
                        packet[20] = bytes2[1];
                        packet[21] = bytes2[2];
                        packet[22] = bytes2[3];

                        bytes2 = MapUtils.floatToBytes((float) latitude);
                        packet[23] = bytes2[0];
                        packet[24] = bytes2[1];
                        packet[25] = bytes2[2];
                        packet[26] = bytes2[3];

                        bytes2 = MapUtils.floatToBytes((float) longitude);
                        packet[27] = bytes2[0];
                        packet[28] = bytes2[1];
                        packet[29] = bytes2[2];
                        packet[30] = bytes2[3];

                        bytes2 = MapUtils.intToBytes(speedKmh > 250.0 ? 65535 : (speedKmh < 0.0 ? 0 : (int) ((speedKmh / 250.0) * 65535.0)));
                        packet[31] = bytes2[0];
                        packet[32] = bytes2[1];

                        bytes2 = MapUtils.intToBytes((int) distance);
                        packet[33] = bytes2[0];
                        packet[34] = bytes2[1];
                        packet[35] = bytes2[2];

                        bytes2 = MapUtils.intToBytes((int) smoothedAltitude);
                        packet[36] = bytes2[0];
                        packet[37] = bytes2[1];

                        bytes2 = MapUtils.intToBytes((int) elevationGain);
                        packet[38] = bytes2[0];
                        packet[39] = bytes2[1];

                        bytes2 = MapUtils.intToBytes((int) elevationLoss);
                        packet[40] = bytes2[0];
                        packet[41] = bytes2[1];

                        if (BluetoothSensorManager.isConnected()) {
                            packet[42] = MapUtils.shortToBytes((short) BluetoothSensorManager.getInstance().heartRate)[0];
                        } else {
                            packet[42] = 0;
                        }

                        if (!UdpClient.getInstance().sendPacket(packet)) {
                            UdpClient.getInstance().unregister(this);
                            UdpClient.getInstance().registerAndConnect(this, new Handler());
                        }
                    }

                    long timeDifference = gpsTime - lastSampleTime;
                    // Sampling follows GPS time, so one sample is stored per 15 s of fixes, not of
                    // wall time.
                    if (timeDifference > 15 * 1000) {
                        lastSampleTime = gpsTime;

                        // Samples are stamped with server time truncated to int; the same value
                        // goes into storedTimestamps so acknowledgements can match it.
                        long now = ServerClock.currentServerTime();
                        performanceEntries.add(new SegmentData((int) now, (float) latitude, (float) longitude, (int) distance, (float) speedKmh, (int) smoothedAltitude, BluetoothSensorManager.isConnected() ? BluetoothSensorManager.getInstance().heartRate : 0, accuracyFlags));
                        storedTimestamps.add(now);
                        if (race != null && race.distance > 0) {
                            if (distance > 1000.0) {
                                timeDifference = gpsTime - startTime;
                                // Average speed is taken since startTime. Example: 5000 m in 1500
                                // s is 3.33 m/s, so 5000 m left gives an ETA of 1500 s.
                                double averageSpeed = distance / ((double) timeDifference / 1000.0);
                                double remainingDistance = race.distance - distance;
                                if (remainingDistance > 0) {
                                    goalEtaSeconds = (int) (remainingDistance / averageSpeed);
                                } else {
                                    goalEtaSeconds = Integer.MAX_VALUE;
                                }
                            } else {
                                goalEtaSeconds = Integer.MAX_VALUE;
                            }
                        }
                    }

                    long refreshInterval;

                    int sdk = Build.VERSION.SDK_INT;

                    // While active the preferred delay is used as it is; otherwise race timing or
                    // battery level shapes it.
                    if (active) {
                        refreshInterval = PreferenceStore.getAthleteRefreshDelay();
                    } else if (race != null && race.date != 0) {
                        refreshInterval = PreferenceStore.getAthleteRefreshDelay();
                        float batteryLevel = !charging ? this.batteryLevel : 1.0f;
                        // Seconds since the race start; negative before it.
                        long startDelta = System.currentTimeMillis() / 1000 - race.date;
                        int raceFlags = race.flags;
                        int raceDistance = race.distance;
                        int minInterval = minIntervalMillis;

                        refreshInterval = MapUtils.computeIntervalMillis(batteryLevel, (int) refreshInterval);

                        // Without race flag 0x40 the interval follows the race clock; with it the
                        // interval is at least 15 s.
                        if ((raceFlags & 0x40) != 0x40) {
                            if (startDelta > 30 * 60) {
                                // More than 30 minutes in, the interval is at least a value mixed
                                // from the race distance and minInterval. Example: 10000 m gives
                                // 5000, so (5000 + 2500) / 2 = 3750 ms; 42195 m gives 22347 ms.
                                long distanceLimit = raceDistance < 40 * 1000 ? raceDistance / 2 : raceDistance;
                                long intervalLimit = minInterval;
                                if (distanceLimit > intervalLimit) {
                                    intervalLimit = (distanceLimit + intervalLimit) / 2L;
                                }
                                if (refreshInterval <= intervalLimit) {
                                    refreshInterval = intervalLimit;
                                }
                            } else if (startDelta > 20 * 60) {
                                if (refreshInterval >= 60 * 1000) {
                                    refreshInterval = 60 * 1000;
                                }
                            } else if (startDelta > 10 * 60) {
                                if (refreshInterval >= 15 * 1000) {
                                    refreshInterval = 15 * 1000;
                                }
                            } else if (startDelta > -60) {
                                refreshInterval = 2500;
                            } else if (refreshInterval <= 60 * 1000) {
                                refreshInterval = 60 * 1000;
                            }
                        } else if (refreshInterval <= 15 * 1000) {
                            refreshInterval = 15 * 1000;
                        }
                    } else {
                        refreshInterval = PreferenceStore.getAthleteRefreshDelay();
                        float batteryLevel = !charging ? this.batteryLevel : 1.0f;
                        refreshInterval = MapUtils.computeIntervalMillis(batteryLevel, (int) refreshInterval);
                    }

                    if (userType == 4) {
                        // Private-event users never wait more than 15 minutes between fixes.
                        if (refreshInterval > 15 * 60 * 1000) {
                            refreshInterval = 15 * 60 * 1000;
                        }
                    }

                    // The tracker is only reconfigured when the interval changes.
                    if (refreshInterval != lastRequestInterval) {
                        lastRequestInterval = refreshInterval;
                        locationProvider.setInterval(refreshInterval);
                    }

                    // Up to 15 s the wake lock stays held and no alarm is armed.
                    if (refreshInterval <= 15 * 1000) {
                        alarmPendingFlag = false;

                        if (!wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                    } else {
                        // long intervals release the wake lock and wake up through an alarm
                        alarmPendingFlag = true;

                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }

                        // relaxedDelay 0 uses exact alarms; otherwise a window of interval times
                        // relaxedDelay, so 60 s at 0.5 allows a 30 s window.
                        if (PreferenceStore.relaxedDelay == 0.0f) {
                            long triggerTime = SystemClock.elapsedRealtime() + refreshInterval;

                            PendingIntent pendingIntent = alarmPending;
                            if (sdk >= Build.VERSION_CODES.M) {
                                if (ignoringBatteryOptimizations) {
                                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
                                } else if (triggerTime < 60 * 1000) {
                                    if (!wakeLock.isHeld()) {
                                        wakeLock.acquire();
                                    }
                                } else {
                                    // Without the battery-optimisation exemption the
                                    // allow-while-idle variant is used so the alarm can still fire
                                    // in idle mode.
                                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
                                }
                            } else {
                                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
                            }
                        } else {
                            long triggerTime = SystemClock.elapsedRealtime() + refreshInterval;
                            long relaxedRefreshInterval = (long) (refreshInterval * PreferenceStore.relaxedDelay);

                            PendingIntent pendingIntent = alarmPending;
                            if (sdk >= Build.VERSION_CODES.M) {
                                if (ignoringBatteryOptimizations) {
                                    alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, relaxedRefreshInterval, pendingIntent);
                                } else if (triggerTime < 60 * 1000) {
                                    if (!wakeLock.isHeld()) {
                                        wakeLock.acquire();
                                    }
                                } else {
                                    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
                                }
                            } else {
                                alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, relaxedRefreshInterval, pendingIntent);
                            }
                        }
                    }
                }
            }

            // Positions are only broadcast while active, and not while both coordinates still hold
            // 0.0.
            if (active && latitude != 0.0 && longitude != 0.0) {
                Bundle bundle = new Bundle();
                bundle.putLong("gpsTime", gpsTime);
                bundle.putDouble("latitude", latitude);
                bundle.putDouble("longitude", longitude);
                // The accuracy comes from the current fix even when it was not a location fix.
                bundle.putFloat("accuracy", location.getAccuracy());
                bundle.putDouble("speed", speedKmh);
                bundle.putDouble("accumulatedDistance", distance);
                bundle.putDouble("ceg", elevationGain);
                bundle.putDouble("cel", elevationLoss);

                sendBroadcastMessage(3, bundle);
            }
            return;
        }

        // From here on only userType 1 is handled.
        if (!active) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", location.getLatitude());
        bundle.putDouble("longitude", location.getLongitude());
        sendBroadcastMessage(7, bundle);

        // For this type warm-up ends on the first callback, without the accuracy ladder.
        if (warmingUp) {
            bundle = new Bundle();
            bundle.putInt("state", 2);
            sendBroadcastMessage(5, bundle);
            warmingUp = false;
        } else if (isLocation) {
            locationProvider.restartTimeout();
            if (location.hasSpeed()) {
                // Speed in m/s picks the tier, and the interval is set only when the tier
                // changes. Tier 0 sets 1 s, tier 1 sets 3 s and tier 2 sets 9 s.
                if (location.getSpeed() > 6.0f) {
                    if (speedTier != 0) {
                        speedTier = 0;
                        locationProvider.setInterval(1000L);
                    }
                } else if (location.getSpeed() > 0.28f) {
                    if (speedTier != 1) {
                        speedTier = 1;
                        locationProvider.setInterval(3000L);
                    }
                } else if (speedTier != 2) {
                    speedTier = 2;
                    locationProvider.setInterval(9000L);
                }
            }
        }
    }

    /**
     * Wraps the bundle under "bundle" with the message number added, and broadcasts it to
     * AthleteNotificationHandler. The request code equals the message number, so each message type
     * gets its own one-shot PendingIntent. Returns false if sending was cancelled.
     */
    public final boolean sendBroadcastMessage(int message, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("message", message);

        Intent broadcastIntent = new Intent(appContext, AthleteNotificationHandler.class);
        broadcastIntent.putExtra("bundle", bundle);

        PendingIntent eventIntent = PendingIntent.getBroadcast(appContext, message, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            eventIntent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    // Writes up to 250 entries of 20 bytes each, returns the offset after the last one
    public final int encodeEntries(byte[] packet, int offset) {
        byte[] bytes2;
        int count = 0;

        // The caller sizes the packet for all entries; writing stops after 250, leaving the rest
        // zero.
        for (SegmentData performanceEntry : performanceEntries) {
            bytes2 = MapUtils.intToBytes(performanceEntry.type);
            System.arraycopy(bytes2, 0, packet, offset, 4);
            offset += 4;

            bytes2 = MapUtils.floatToBytes(performanceEntry.speed);
            System.arraycopy(bytes2, 0, packet, offset, 4);
            offset += 4;

            bytes2 = MapUtils.floatToBytes(performanceEntry.distance);
            System.arraycopy(bytes2, 0, packet, offset, 4);
            offset += 4;

            float speed = performanceEntry.altitude;
            // Same 0 to 250 scaling as speed in the live packets, applied to the altitude field.
            bytes2 = MapUtils.intToBytes(speed > 250.0f ? 65535 : (speed < 0.0f ? 0 : (int) ((speed / 250.0f) * 65535.0f)));
            System.arraycopy(bytes2, 0, packet, offset, 2);
            offset += 2;

            bytes2 = MapUtils.intToBytes(performanceEntry.heartRate);
            // Heart rate keeps 3 bytes, cadence 2 and power 1, completing 20 bytes per entry.
            System.arraycopy(bytes2, 0, packet, offset, 3);
            offset += 3;

            bytes2 = MapUtils.intToBytes(performanceEntry.cadence);
            System.arraycopy(bytes2, 0, packet, offset, 2);
            offset += 2;

            bytes2 = MapUtils.intToBytes(performanceEntry.power);
            System.arraycopy(bytes2, 0, packet, offset, 1);
            offset += 1;

            if (++count >= 250) {
                break;
            }
        }

        return offset;
    }

    // Writes the entries of the stored timestamps, at most 250
    public final int encodeTimestampEntries(byte[] packet, int offset) {
        byte[] bytes2;
        int count = 0;

        // For each unacknowledged timestamp, entries are scanned from newest to oldest and every
        // entry whose type equals it is written.
        for (Long ts : storedTimestamps) {
            int i = performanceEntries.size();
            while (--i >= 0) {
                SegmentData performanceEntry = performanceEntries.get(i);

                // A timestamp with no matching entry writes nothing, so the returned offset can
                // fall short of the caller's estimate.
                if (performanceEntry.type == ts.longValue()) {
                    bytes2 = MapUtils.intToBytes(performanceEntry.type);
                    System.arraycopy(bytes2, 0, packet, offset, 4);
                    offset += 4;

                    bytes2 = MapUtils.floatToBytes(performanceEntry.speed);
                    System.arraycopy(bytes2, 0, packet, offset, 4);
                    offset += 4;

                    bytes2 = MapUtils.floatToBytes(performanceEntry.distance);
                    System.arraycopy(bytes2, 0, packet, offset, 4);
                    offset += 4;

                    float speed = performanceEntry.altitude;
                    bytes2 = MapUtils.intToBytes(speed > 250.0f ? 65535 : (speed < 0.0f ? 0 : (int) ((speed / 250.0f) * 65535.0f)));
                    System.arraycopy(bytes2, 0, packet, offset, 2);
                    offset += 2;

                    bytes2 = MapUtils.intToBytes(performanceEntry.heartRate);
                    System.arraycopy(bytes2, 0, packet, offset, 3);
                    offset += 3;

                    bytes2 = MapUtils.intToBytes(performanceEntry.cadence);
                    System.arraycopy(bytes2, 0, packet, offset, 2);
                    offset += 2;

                    bytes2 = MapUtils.intToBytes(performanceEntry.power);
                    packet[offset] = bytes2[0];
                    offset += 1;

                    // The 250 limit counts written entries across all timestamps.
                    if (++count >= 250) {
                        return offset;
                    }
                }
            }
        }

        return offset;
    }

    /**
     * The UDP link is (re)connected. Nothing is owed to the server at that point: location packets
     * go out with the next fix, and unacknowledged samples with the next reply.
     */
    @Override
    public void onUpdate() {
    }

    @Override
    public void onMessageReceived(Message message) {
        switch (message.what) {
            // Acknowledgement replies: drop the listed timestamps and resend what is left.
            case 41:
            case 47: {
                long[] timeStamps;
                timeStamps = message.getData().getLongArray("timeStamps");

                acknowledgeTimestamps(timeStamps);

                break;
            }
            case 1:
            case 90: {
                // arg1 1 delivers a new athlete token; tracking restarts so intents and packet
                // headers carry it.
                if (message.arg1 == 1) {
                    athleteToken = message.getData().getByteArray("athleteToken");
                    // Assumes athleteSyncPacket was built, which message 1 does for athlete
                    // sessions.
                    System.arraycopy(athleteToken, 0, athleteSyncPacket, 1, 8);

                    stopTracking();
                    startTracking();
                }
                break;
            }
            case 85:
            case 86:
            case 88: {
                // Re-reads the user token; a null token leaves the session untouched.
                byte[] userToken = TierStateManager.getInstance().getPayload();
                this.userToken = userToken;
                if (userToken != null) {
                    if (userSyncPacket != null) {
                        System.arraycopy(userToken, 0, userSyncPacket, 1, 12);
                    }

                    stopTracking();
                    startTracking();
                }
                break;
            }
            case 39:
            case 45: {
                // arg2 up to 250 is an acknowledgement list plus activity, 253 is activity only,
                // and 254 asks for every stored entry.
                if (message.arg2 <= 250) {
                    long[] timeStamps;
                    timeStamps = message.getData().getLongArray("timeStamps");

                    acknowledgeTimestamps(timeStamps);

                    lastActivityTime = System.currentTimeMillis();
                } else if (message.arg2 == 253) {
                    lastActivityTime = System.currentTimeMillis();
                } else if (message.arg2 == 254) {
                    if (userType == 4 && userToken != null) {
                        // Type + User Token (12) + Event ID (4) + Event Token Type (2) + n x 20
                        byte[] packet = new byte[1 + 12 + 4 + 2 + performanceEntries.size() * 20];
                        packet[0] = MapUtils.intToBytes(49)[0];
                        System.arraycopy(userToken, 0, packet, 1, 12);
                        System.arraycopy(MapUtils.longToBytes(privateEvent.eventId), 0, packet, 13, 4);
                        // The event token type is encoded with intToBytes here, while the sync and
                        // position packets use longToBytes.
                        System.arraycopy(MapUtils.intToBytes(privateEvent.userType), 0, packet, 17, 2);

                        encodeEntries(packet, 19);

                        UdpClient.getInstance().sendPacket(packet);
                    } else if (userType == 2 && TierStateManager.getInstance().isSignedIn() && userToken != null) {
                        // Type + User Token (12) + Athlete Token (8) + n x 20
                        byte[] packet = new byte[1 + 12 + 8 + performanceEntries.size() * 20];
                        packet[0] = MapUtils.intToBytes(43)[0];
                        System.arraycopy(userToken, 0, packet, 1, 12);
                        System.arraycopy(athleteToken, 0, packet, 13, 8);
                        encodeEntries(packet, 21);

                        UdpClient.getInstance().sendPacket(packet);
                    }

                    lastActivityTime = System.currentTimeMillis();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes every stored timestamp found in the list, then resends entries for the ones left, at
     * most 250. Example: 3 stored and 1 acknowledged leaves 2, sent in one 59-byte user packet.
     */
    public final void acknowledgeTimestamps(long[] timeStamps) {
        if (timeStamps != null) {
            // The iterator is used so entries can be removed while walking the list.
            Iterator<Long> iterator = storedTimestamps.iterator();
            while (iterator.hasNext()) {
                long ts = iterator.next();
                for (long ts2 : timeStamps) {
                    if (ts == ts2) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        int count = storedTimestamps.size();

        if (count > 0) {
            if (count > 250) {
                count = 250;
                // With more than 250 outstanding, lastActivityTime 0 makes the next fixes use the
                // live packet format.
                lastActivityTime = 0;
            }

            if (userType == 4 && userToken != null) {
                // Type + User Token (12) + Event ID (4) + Event Token Type (2) + n x 20
                int packetSize = 1 + 12 + 4 + 2 + count * 20;
                byte[] packet = new byte[packetSize];
                packet[0] = MapUtils.intToBytes(49)[0];
                System.arraycopy(userToken, 0, packet, 1, 12);
                System.arraycopy(MapUtils.longToBytes(privateEvent.eventId), 0, packet, 13, 4);
                System.arraycopy(MapUtils.intToBytes(privateEvent.userType), 0, packet, 17, 2);

                // Entries may be missing for some timestamps, so the packet is cut to the bytes
                // actually written: 3 expected but 2 found gives 59 bytes instead of 79.
                int actualSize = encodeTimestampEntries(packet, 19);

                if (actualSize != packetSize) {
                    byte[] newPacket = new byte[actualSize];
                    System.arraycopy(packet, 0, newPacket, 0, actualSize);
                    UdpClient.getInstance().sendPacket(newPacket);
                } else {
                    UdpClient.getInstance().sendPacket(packet);
                }
            } else if (userType == 2 && TierStateManager.getInstance().isSignedIn() && userToken != null) {
                // Type + User Token (12) + Athlete Token (8) + n x 20
                byte[] packet = new byte[1 + 12 + 8 + count * 20];
                packet[0] = MapUtils.intToBytes(43)[0];
                System.arraycopy(userToken, 0, packet, 1, 12);
                System.arraycopy(athleteToken, 0, packet, 13, 8);
                // Unlike the user branch, this packet is sent at full size even if fewer entries
                // were written.
                encodeTimestampEntries(packet, 21);

                UdpClient.getInstance().sendPacket(packet);
            }
        }
    }

    /**
     * Time since startMillis as hh:mm:ss, with a leading minus before the start. Example: 3725 s
     * gives "01:02:05"; 3725 s before the start gives "-01:02:05".
     */
    public final String elapsedText() {
        long now = System.currentTimeMillis();
        long seconds = (now - startMillis) / 1000;

        long hours;
        long minutes;

        if (seconds >= 0) {
            hours = seconds / 3600;
            seconds %= 3600;
            minutes = seconds / 60;
            seconds %= 60;

            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            seconds = -seconds;

            hours = seconds / 3600;
            seconds %= 3600;
            minutes = seconds / 60;
            seconds %= 60;

            return String.format("-%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Formats the speed of the latest fix and its pace 60 / km/h: 12 km/h gives "12.00 km/h ¤ 5.00
     * min/km". A dash replaces the pace when the speed is not positive.
     */
    public final String averageSpeedText() {
        if (speedMetersPerSecond > 0) {
            return String.format("%.2f km/h ¤ %.2f min/km", speedKmh, 60.0 / speedKmh);
        } else {
            return String.format("%.2f km/h ¤ - min/km", speedKmh);
        }
    }

    public final String distanceText() {
        if (race == null || race.distance <= 0) {
            return String.format("%.0f m", distance);
        } else {
            // Adds progress toward the race distance: 2500 m of 10000 m gives "2500 m (25.0%)".
            return String.format("%.0f m (%.1f%%)", distance, (distance * 100.0 / race.distance));
        }
    }

    public final String elevationText() {
        return String.format("▲%.0f m ¤ ▼%.0f m", elevationGain, elevationLoss);
    }

    /**
     * Average speed since startMillis. Example: 5000 m in 1800 s gives 10 km/h and 6.00 min/km.
     * Before the start the elapsed time is negative, so the value is too and the pace shows a
     * dash; values of 250 or more also show a dash.
     */
    public final String speedPaceText() {
        if (startMillis > 0) {
            long now = System.currentTimeMillis();
            double value = distance / ((double) (now - startMillis) / 1000.0) / 1000.0 * 3600;

            if (value > 0 && value < 250) {
                return String.format("%.2f km/h ¤ %.2f min/km", value, 60.0 / value);
            } else {
                return String.format("%.2f km/h ¤ - min/km", value);
            }
        } else {
            return "- km/h ¤ - min/km";
        }
    }

    // Once four samples exist, collapses them into one averaged reference sample
    public final void flushAltitudeSamples() {
        if (altitudeReady) {
            return;
        }

        // Four samples are needed before an average is trusted; until then smoothedAltitude stays
        // 0.
        if (altitudeSamples.size() >= 4) {
            TrackPoint p = altitudeSamples.get(altitudeSamples.size() - 1);

            double distance = p.distance;
            long timeStamp = p.timestamp;
            // The average becomes both the smoothed value and the reference for the first gain or
            // loss.
            smoothedAltitude = referenceAltitude = computeAverageAltitude();

            altitudeSamples.clear();
            // The single sample kept carries the last sample's distance and time, so later windows
            // still cut correctly.
            altitudeSamples.add(new TrackPoint(referenceAltitude, distance, timeStamp));

            altitudeReady = true;
        } else {
            smoothedAltitude = 0.0;
        }
    }

    // Averages the altitude over the shortest recent stretch (25 to 100 m, else the last minute) with at least four samples
    public final double computeAverageAltitude() {
        // With no samples the last reference altitude is returned unchanged.
        if (altitudeSamples.size() == 0) {
            return referenceAltitude;
        }

        ArrayList<TrackPoint> trackPoints;
        TrackPoint trackPoint;

        if (altitudeSamples.size() >= 1) {
            trackPoints = new ArrayList<TrackPoint>();

            // Each pass walks back from the newest sample and stops at the first one outside the
            // window, so only a contiguous recent run is kept.
            int begin = altitudeSamples.size() - 1;
            int i = begin;
            while (i >= 0) {
                trackPoint = altitudeSamples.get(i);

                if (distance - trackPoint.distance < 25.0) {
                    trackPoints.add(trackPoint);
                } else {
                    break;
                }

                --i;
            }
            // The first window with at least four samples replaces the list, dropping older
            // samples; the kept list is stored newest first.
            if (trackPoints.size() >= 4) {
                altitudeSamples = trackPoints;
            } else {
                trackPoints.clear();
                i = begin;
                while (i >= 0) {
                    trackPoint = altitudeSamples.get(i);

                    if (distance - trackPoint.distance < 50.0) {
                        trackPoints.add(trackPoint);
                    } else {
                        break;
                    }

                    --i;
                }
                if (trackPoints.size() >= 4) {
                    altitudeSamples = trackPoints;
                } else {
                    trackPoints.clear();
                    i = begin;
                    while (i >= 0) {
                        trackPoint = altitudeSamples.get(i);

                        if (distance - trackPoint.distance < 75.0) {
                            trackPoints.add(trackPoint);
                        } else {
                            break;
                        }

                        --i;
                    }
                    if (trackPoints.size() >= 4) {
                        altitudeSamples = trackPoints;
                    } else {
                        trackPoints.clear();
                        i = begin;
                        while (i >= 0) {
                            trackPoint = altitudeSamples.get(i);

                            if (distance - trackPoint.distance < 100.0) {
                                trackPoints.add(trackPoint);
                            } else {
                                break;
                            }

                            --i;
                        }
                        if (trackPoints.size() >= 4) {
                            altitudeSamples = trackPoints;
                        } else {
                            trackPoints.clear();
                            i = begin;
                            while (i >= 0) {
                                trackPoint = altitudeSamples.get(i);

                                // When even 100 m holds fewer than four samples, the samples from
                                // the last 60 s of GPS time are kept, however many there are.
                                if (gpsTime - trackPoint.timestamp < 60 * 1000) {
                                    trackPoints.add(trackPoint);
                                } else {
                                    break;
                                }

                                --i;
                            }
                            altitudeSamples = trackPoints;
                        }
                    }
                }
            }
        }

        // An empty time window also falls back to referenceAltitude; otherwise the result is the
        // plain mean, so 100, 102, 104 and 106 give 103.
        if (altitudeSamples.size() == 0) {
            return referenceAltitude;
        } else {
            double average = 0.0;
            for (TrackPoint sample : altitudeSamples) {
                average += sample.altitude;
            }

            return average / altitudeSamples.size();
        }
    }

}
