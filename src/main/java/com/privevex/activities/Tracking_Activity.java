/*
 * Runs the live tracking screen for a race or a private event: it shows the other athletes on a
 * map, shows the user's own position from a bound location service, and for some user types starts
 * that service in tracking mode and handles logout. Server answers arrive in onMessageReceived.
 * Profile and identity payloads (27, 36) fill the shared athletes list, position payloads (37, 38,
 * 42, 43) move their markers, and each answer re-arms a Handler that asks again. The location
 * service reports back through update() as BundleNotifier bundles and is driven with Message codes
 * through locationClient. pollAthletes sends the bytes that buildRequests prepared, so it relies
 * on buildRequests having run; onPause tears down the handlers, sessions and listeners that
 * onResume and the message flow set up.
 */
package com.privevex.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.common.ChartStyler;
import app.codec.MapUtils;
import app.activities.handlers.LogoutFailedDialogListener;
import app.activities.handlers.PausableActivity;
import app.tracker.activities.TrackingCenterSelfClickListener;
import app.activities.handlers.TrackingGpsPermissionRunnable;
import app.activities.handlers.TrackingHideDetailsRunnable;
import app.activities.handlers.TrackingHideProgressClickListener;
import app.activities.handlers.TrackingHideRunnable;
import app.activities.handlers.TrackingLoadRouteListener;
import app.activities.handlers.TrackingLogoutFailedListener;
import app.activities.handlers.TrackingMapListener;
import app.activities.handlers.TrackingPermissionDialogRunnable;
import app.activities.handlers.TrackingRefreshRunnable;
import app.activities.handlers.TrackingRefreshRunnable2;
import app.activities.handlers.TrackingResumeListener;
import app.tracker.activities.TrackingSearchClickListener;
import app.activities.handlers.TrackingShowProgressClickListener;
import app.activities.handlers.TrackingSpeedListener;
import app.activities.handlers.TrackingListenerStub;
import app.activities.handlers.TrackingTimeoutListener;
import app.activities.handlers.TrackingUpdateRunnable;
import app.ads.AdsManager;
import app.battery.BatteryEstimator;
import app.bluetooth.notify.BluetoothSensorManager;
import app.dialog.ConfirmDialog;
import app.dialog.ConfirmStopDialog;
import app.feed.AthleteAdapter;
import app.feed.PrivateEvent;
import app.feed.RaceInfo;
import app.feed.Track;
import app.map2.LatLngPoint;
import app.map2.MapOverlayController;
import app.map2.MapViewHelper;
import app.map2.ViewportBounds;
import model.parcel.SegmentData;
import observers.BundleNotifier;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.udp.callback.MessageListener;
import app.ride.RideSample;
import app.ride.RideSnapshot;
import tracking.EncodedTrack;
import tracking.PointCursor;
import tracking.TrackPoint;
import app.service.bridge.LocationBroadcastClient;
import settings.PreferenceStore;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import app.ui.ClickThrottle;

import com.privevex.R;
import com.privevex.fragments.tracking.AltitudeProfile_Fragment;
import com.privevex.fragments.tracking.AthleteInfo_Fragment;
import com.privevex.fragments.tracking.AthleteList_Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Four roles meet here: MessageListener receives UDP answers, Observer receives service bundles,
 * AthleteAdapter.Listener reports taps in the athlete list, and BluetoothSensorCallbacks reports
 * the heart-rate sensor.
 */
public class Tracking_Activity extends PausableActivity implements MessageListener, Observer, AthleteAdapter.Listener, BluetoothSensorManager.BluetoothSensorCallbacks {

    //Permissions
    private static final int PERMISSION_REQUEST_LOCATION_SERVICE = 1;

    //Activity requests
    private static final int ACTIVITY_REQUEST_SENSOR = 26449;

    //User types
    private static final int USER_TYPE_1 = 1;
    /**
     * userType is checked against these in pairs. USER_TYPE_2 and USER_TYPE_4 start the location
     * service in tracking mode, get the heart-rate views and answer back with the stop dialog.
     * USER_TYPE_1 and USER_TYPE_3 only center on the own position, may show a banner, and leave
     * directly on back.
     */
    private static final int USER_TYPE_2 = 2;
    private static final int USER_TYPE_3 = 3;
    private static final int USER_TYPE_4 = 4;

    /**
     * Read from the "userType" extra. The default 0 matches none of the constants, so
     * requestAthleteInfo, logout and the other type checks do nothing for it, and back simply
     * leaves.
     */
    public int userType;
    public boolean isOrganization = false;
    /**
     * Forwarded to the service in startTracking; its first 8 bytes also go into the USER_TYPE_2
     * logout request, which needs at least that many.
     */
    public byte[] athleteToken;
    public String athleteNumber = null;
    public String athleteCode = null;
    /**
     * Wall-clock milliseconds at which a non-premium USER_TYPE_4 private-event session started
     * tracking, or 0 when none is running; onDestroy charges the elapsed seconds to TierState
     * slots.
     */
    public long sessionStart = 0L;

    public RaceInfo race;
    public PrivateEvent privateEvent;
    /**
     * Replaced by intent extras and by service bundles (messages 1 and 6); saveResult only writes
     * it when it holds at least two entries.
     */
    public ArrayList<SegmentData> performanceEntries;
    public Track track;
    public Uri uri;
    /**
     * Created by showTrack over the loaded route. updateAthleteInfo stores the index of the
     * nearest route point in it, and while it is null no progress estimate is made.
     */
    public PointCursor trackCursor;
    public LocationBroadcastClient locationClient;

    public MapViewHelper mapHelper;

    public AthleteList_Fragment athleteList;
    public AthleteInfo_Fragment athleteInfo;
    public AltitudeProfile_Fragment altitudeProfile;
    /**
     * Set by onAthleteSelected; the camera code reads it only while following is true.
     */
    public RideSnapshot followedAthlete;
    /**
     * This same list object is handed to the athlete list fragment in onCreate. The message cases
     * append entries and update them in place, then call updateAthletes.
     */
    public ArrayList<RideSnapshot> athletes = new ArrayList<RideSnapshot>();
    /**
     * Own position from the location service. Update messages 3 and 7 create it lazily, so it is
     * null until the first fix.
     */
    public RideSample selfSample;

    /**
     * Caches a positive permission check so checkGpsState asks only once; permissionDenied makes
     * startTracking return early from then on.
     */
    public boolean permissionGranted = false;
    public boolean permissionDenied = false;
    public boolean refreshEnabled = true;
    /**
     * Cleared by the first position payload, so the map is fitted to all markers once.
     */
    public boolean firstFit = true;
    /**
     * While true, every own-position update from the service moves the camera; stopFollowingSelf
     * and a denied permission clear it, and goToMe sets it again.
     */
    public boolean autoCenter = true;
    public boolean following = false;
    public boolean routeLoaded = false;
    public boolean selfDataShown = false;
    /**
     * While true, refreshAthleteMarkers no longer recenters on the followed athlete.
     */
    public boolean userMovedMap = false;

    /**
     * athleteHandler holds the TrackingRefreshRunnable posted after an empty profile answer, and
     * altitudeHandler the TrackingUpdateRunnable that paces position polls. Every scheduling site
     * clears its handler before posting, so at most one callback is pending per handler; onPause
     * removes and nulls them all so they are recreated later.
     */
    public Handler athleteHandler;
    public Handler altitudeHandler;
    public Handler satelliteHandler;
    public Handler detailsHandler;
    public Handler refreshHandler;

    //GPS
    public int satelliteState = -1;

    //Server comms
    public TransferSession requestSession;
    /**
     * Session for the position requests started by pollAthletes; requestSession carries profile
     * requests and logout.
     */
    public TransferSession altitudeSession;
    /**
     * Both are built by buildRequests and sent by pollAthletes; they stay null until buildRequests
     * succeeds.
     */
    public byte[] resumeRequest;
    public byte[] refreshRequest;

    //Server performance stats
    public int serverInterval = 0;
    /**
     * -1 can never equal the unsigned byte (0 to 255) read from a payload, so the first profile
     * payload is always parsed, and a payload whose checksum repeats is skipped.
     */
    public int lastChecksum = -1;
    /**
     * Starting at 0 makes the first pollAthletes pick refreshRequest, because the elapsed time
     * then exceeds any refresh period.
     */
    public long lastPollTime = 0L;

    //UI
    public ConfirmDialog confirmDialog;
    public ConfirmStopDialog stopDialog;
    public ImageView satelliteImage;
    public RelativeLayout heartRateLayout;
    public TextView heartRateText;
    public ImageView searchImage;
    public TextView searchText;
    public LinearLayout selfDataLayout;
    public TextView latitudeText;
    public TextView longitudeText;
    public TextView accuracyText;
    public ImageView altitudeDownImage;
    public ImageView altitudeUpImage;

    /**
     * Own athlete id, taken from the TierStateManager checksum, or -1 without tier data. Position
     * records with this id are kept off the map, and the athlete list preselects it.
     */
    public long selfId;
    public AdView adView;

    /**
     * Filled from the "ceg"/"cel" extras and from service bundles, and returned to the caller by
     * saveResult.
     */
    public int elevationGain = 0;
    public int elevationLoss = 0;

    /**
     * Both feed computeRetryDelay; while charging, a full level of 1.0 is passed in place of
     * batteryLevel.
     */
    public float batteryLevel = 1.0F;
    public boolean charging = false;

    public BatteryEstimator batteryEstimator;

    /**
     * Makes logout run only once per activity instance.
     */
    public boolean logoutStarted = false;
    /**
     * Bit 1 is set when the service reports it has stopped (update message 6) and bit 2 when the
     * server confirms logout (message 2). The result is saved and the activity leaves only when
     * the value reaches 3. logout(false) presets bit 1, so then the server reply alone finishes
     * it.
     */
    public byte pendingFlags;

    /**
     * Reads the launch extras, binds views and fragments, creates the map and sets the initial
     * panels: the athlete list opens only for a race, while the info panel and the altitude
     * profile start hidden. Nothing is sent to the server here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        locationClient = LocationBroadcastClient.getInstance();

        Intent intent = getIntent();
        userType = intent.getIntExtra("userType", 0);
        isOrganization = intent.getBooleanExtra("isOrganization", false);
        athleteToken = intent.getByteArrayExtra("athleteToken");
        athleteNumber = intent.getStringExtra("athleteNumber");
        athleteCode = intent.getStringExtra("athleteCode");
        race = intent.getParcelableExtra("race");
        privateEvent = intent.getParcelableExtra("privateEvent");
        track = intent.getParcelableExtra("track");
        uri = intent.getParcelableExtra("uri");
        // Keeps the client's current state when the extra is absent.
        locationClient.state = intent.getIntExtra("serviceState", locationClient.state);

        // The extras are doubles and the cast truncates them, e.g. 123.9 becomes 123.
        elevationGain = (int) intent.getDoubleExtra("ceg", elevationGain);
        elevationLoss = (int) intent.getDoubleExtra("cel", elevationLoss);
        performanceEntries = intent.getParcelableArrayListExtra("performanceEntries");

        // forceOpen bypasses the paused check in showStopDialog.
        if (intent.getIntExtra("message", 0) == 1) showStopDialog(true);

        setContentView(R.layout.activity_tracking);

        athleteList = (AthleteList_Fragment) getSupportFragmentManager().findFragmentById(R.id.athleteList_Fragment);
        athleteInfo = (AthleteInfo_Fragment) getSupportFragmentManager().findFragmentById(R.id.athleteInfo_Fragment);
        altitudeProfile = (AltitudeProfile_Fragment) getSupportFragmentManager().findFragmentById(R.id.altitude_Fragment);
        // Sharing the list means the fragment sees the entries that the message handlers modify.
        athleteList.athletes = athletes;
        athleteList.listener = this;

        RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapPlaceHolder_RelativeLayout);
        // Every lifecycle call below (onCreate, onResume, onPause, onStart, onStop, onLowMemory,
        // onSaveInstanceState, onDestroy) is forwarded to mapHelper in step with the activity.
        mapHelper = new MapViewHelper(1, this, mapLayout, new TrackingMapListener(this), new TrackingLoadRouteListener(this));
        mapHelper.onCreate(bundle);

        satelliteImage = (ImageView) findViewById(R.id.satellite_ImageView);

        //Heart rate views only with a paired sensor address
        if ((userType == USER_TYPE_2 || userType == USER_TYPE_4) && PreferenceStore.heartRateSensorAddress.length() == 17) {
            // Left null otherwise. The sensor callbacks that touch these views are only reached
            // through connectHeartRateSensor, which onResume calls under this same condition.
            heartRateLayout = (RelativeLayout) findViewById(R.id.heartBeat_RelativeLayout);
            heartRateText = (TextView) findViewById(R.id.heartBeat_TextView);
        }

        findViewById(R.id.centerSelf_ImageView).setOnClickListener(new TrackingCenterSelfClickListener(this));
        searchImage = (ImageView) findViewById(R.id.search_ImageView);
        // ClickThrottle wraps each listener; the altitude toggles pass it an extra 0.
        searchImage.setOnClickListener(new ClickThrottle(new TrackingSearchClickListener(this)));
        searchText = (TextView) findViewById(R.id.searchForAthletes_TextView);
        altitudeDownImage = (ImageView) findViewById(R.id.altitudeDown_ImageView);
        altitudeUpImage = (ImageView) findViewById(R.id.altitudeUp_ImageView);
        altitudeDownImage.setOnClickListener(new ClickThrottle(new TrackingHideProgressClickListener(this), 0));
        altitudeUpImage.setOnClickListener(new ClickThrottle(new TrackingShowProgressClickListener(this), 0));

        selfDataLayout = (LinearLayout) findViewById(R.id.selfData_LinearLayout);
        latitudeText = (TextView) findViewById(R.id.myLatitude_TextView);
        longitudeText = (TextView) findViewById(R.id.myLongitude_TextView);
        accuracyText = (TextView) findViewById(R.id.myAccuracy_TextView);

        // Banner only for USER_TYPE_1 or USER_TYPE_3 whose tier has expired; adView stays null
        // otherwise, and the lifecycle methods check for that.
        if ((userType == USER_TYPE_1 || userType == USER_TYPE_3) && TierState.getInstance().isExpired()) {
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.adPlaceHolder);
            adLayout.setVisibility(View.VISIBLE);
            adView = AdsManager.getInstance(getApplicationContext())
                    .createBanner(getApplicationContext(), adLayout, "YOUR_AD_UNIT_ID");
        }

        batteryEstimator = new BatteryEstimator(this);

        // With no race the list starts hidden and the search button shows instead.
        if (race == null) {
            hideAthleteList(true);
        } else {
            showAthleteList(true);
        }
        hideAthleteInfo(true);
        hideAltitudeProfile(true);

        // With tier data the own id becomes both selfId and the list's preselected entry.
        if (TierStateManager.getInstance().hasTierData()) {
            selfId = TierStateManager.getInstance().getChecksum();
            athleteList.selectedId = selfId;
        } else {
            selfId = -1L;
        }

        autoCenter = true;
    }

    /**
     * Stops UDP and bundle delivery first, so no handler runs during teardown. It then sends
     * message 5 to the service and unbinds, cancels both sessions, drops the dialogs, and clears
     * and nulls each handler so that the scheduling code recreates it after resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        mapHelper.onPause();
        UdpClient.getInstance().unregister(this);
        BundleNotifier.getInstance().deleteObservers();
        // The battery estimator's pending callbacks are dropped; onResume re-arms them.
        batteryEstimator.handler.removeCallbacksAndMessages(null);

        Message message = new Message();
        message.what = 5;
        locationClient.sendMessage(message);
        locationClient.unbind(getApplicationContext());

        cancelPendingWork();
        cancelRequestSession();
        cancelAltitudeSession();
        dismissConfirmDialog();

        if (stopDialog != null) {
            stopDialog.dismiss();
            stopDialog = null;
        }

        // Nulling the handlers makes each post site create a fresh one on the main looper.
        if (athleteHandler != null) {
            athleteHandler.removeCallbacksAndMessages(null);
            athleteHandler = null;
        }
        if (altitudeHandler != null) {
            altitudeHandler.removeCallbacksAndMessages(null);
            altitudeHandler = null;
        }
        if (satelliteHandler != null) {
            satelliteHandler.removeCallbacksAndMessages(null);
            satelliteHandler = null;
        }
        if (detailsHandler != null) {
            detailsHandler.removeCallbacksAndMessages(null);
            detailsHandler = null;
        }
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }

        // The banner, if one was created, is paused here and resumed in onResume.
        AdView banner = adView;
        if (banner != null) {
            banner.pause();
        }
    }

    /**
     * Restarts what onPause stopped. deleteObservers runs before addObserver, so this activity
     * stays the single BundleNotifier observer however often it resumes. The battery estimator is
     * given a TrackingSpeedListener and a 60000 ms value.
     */
    @Override
    public void onResume() {
        super.onResume();

        mapHelper.onResume();
        batteryEstimator.update(new TrackingSpeedListener(this), 60000L);
        BundleNotifier.getInstance().deleteObservers();
        BundleNotifier.getInstance().addObserver(this);
        UdpClient.getInstance().register(this);
        searchText.setVisibility(View.VISIBLE);

        if (detailsHandler == null) detailsHandler = new Handler(Looper.getMainLooper());
        else detailsHandler.removeCallbacksAndMessages(null);
        // The details view is hidden by a TrackingHideDetailsRunnable 2 s after each resume.
        detailsHandler.postDelayed(new TrackingHideDetailsRunnable(this), 2 * 1000);

        if ((userType == USER_TYPE_2 || userType == USER_TYPE_4) && PreferenceStore.heartRateSensorAddress.length() == 17) {
            connectHeartRateSensor();
        }

        AdView banner = adView;
        if (banner != null) {
            banner.resume();
        }
    }

    /**
     * Dispatches on what: 2 is the logout confirmation, 85/86 rebuild the requests, 27 and 36
     * carry profile or identity payloads, and 37/38 and 42/43 carry positions. arg1 holds the
     * payload length, with 0 meaning no data, and the bytes sit under "rawData". In each data case
     * the session timer is cancelled first and restarted on every exit path.
     */
    @Override
    public void onMessageReceived(Message message) {

        // Answers that arrive while paused are dropped.
        if (paused) return;

        switch (message.what) {

            // Sets bit 2. If bit 1 is already set (service stopped, or preset by logout(false)),
            // the value is 3, and the result is saved before leaving.
            case 2: {
                //Server side of the logout done; close when the service has stopped too
                if ((pendingFlags |= 2) == 3) {
                    saveResult();
                    goToMainMenu();
                }
                break;
            }
            // Rebuilds both poll requests, then asks for athlete profiles again.
            case 85:
            case 86: {
                buildRequests();
                requestAthleteInfo();
                break;
            }
            // Compressed profile payload for race athletes: byte 0 is the checksum, bytes 1-3 the
            // uncompressed size, then deflate data up to arg1. An empty answer posts
            // TrackingRefreshRunnable after 15 s.
            case 27: {
                if (requestSession != null) requestSession.cancelTimer();
                if (message.arg1 == 0) {

                    //Set request timer
                    if (athleteHandler == null) athleteHandler = new Handler(Looper.getMainLooper());
                    else athleteHandler.removeCallbacksAndMessages(null);
                    athleteHandler.postDelayed(new TrackingRefreshRunnable(this), 15 * 1000);

                    if (requestSession != null) requestSession.startTimer(requestSession.delay);
                    break;
                }

                byte[] rawData = message.getData().getByteArray("rawData");
                // Fewer than 4 bytes cannot hold the header, and an arg1 beyond the array would
                // overrun the copy below.
                if (rawData == null || message.arg1 < 4 || message.arg1 > rawData.length) {
                    if (requestSession != null) requestSession.startTimer(requestSession.delay);
                    break;
                }
                // An unchanged checksum means the same profiles as the last parsed payload, so
                // nothing is parsed.
                int checksum = MapUtils.readUnsignedByte(rawData, 0);
                if (checksum == lastChecksum) {
                    if (requestSession != null) requestSession.startTimer(requestSession.delay);
                    break;
                }

                //Compressed payload starts after the checksum and the uncompressed size
                int binLength = message.arg1 - 4;
                // E.g. arg1 = 20 copies 16 compressed bytes starting at offset 4.
                byte[] bin = new byte[binLength];
                System.arraycopy(rawData, 4, bin, 0, binLength);

                int uncompressedSize = MapUtils.readUnsignedInt24(rawData, 1);

                // The output buffer is sized from the header, and the loop below walks exactly
                // uncompressedSize bytes of it.
                byte[] output = new byte[uncompressedSize];
                Inflater decompresser = new Inflater();
                decompresser.setInput(bin);

                try {
                    decompresser.inflate(output);
                } catch (DataFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (requestSession != null) requestSession.startTimer(requestSession.delay);
                    break;
                } finally {
                    // end() releases the inflater on both the success and the error path.
                    decompresser.end();
                }

                // Each record starts with a 2-byte athlete code. readProfile consumes the record
                // and returns the next offset, or 0 for a malformed record. Returning 0 aborts the
                // payload before the checksum is saved, so the same payload is parsed again when
                // it next arrives.
                int offset = 0;
                while (offset < uncompressedSize) {

                    // A record needs at least its 2-byte code; e.g. offset 98 in a 99-byte buffer
                    // stops here.
                    if (uncompressedSize < offset + 2) {
                        if (requestSession != null) requestSession.startTimer(requestSession.delay);
                        return;
                    }

                    int number = MapUtils.readUnsignedShort(output, offset);
                    RideSnapshot foundAthlete = null;

                    for (RideSnapshot athlete : athletes) {
                        if (athlete.code == number) {
                            foundAthlete = athlete;
                            break;
                        }
                    }

                    if (foundAthlete != null) {
                        offset = foundAthlete.readProfile(output, offset, this);
                        if (offset == 0) {
                            if (requestSession != null) requestSession.startTimer(requestSession.delay);
                            return;
                        }
                    } else {
                        // Unknown codes get a new entry tied to race.date, so this payload type
                        // relies on race being set.
                        RideSnapshot newAthlete = new RideSnapshot(race.date, number);
                        offset = newAthlete.readProfile(output, offset, this);
                        if (offset == 0) {
                            if (requestSession != null) requestSession.startTimer(requestSession.delay);
                            return;
                        }

                        athletes.add(newAthlete);
                    }
                }

                //Save checksum
                lastChecksum = checksum;

                // The checksum is stored only after all records parsed; position polling then
                // continues through pollAthletes.
                if (refreshEnabled) pollAthletes();

                //Refresh lists
                athleteList.updateAthletes(athletes);

                if (requestSession != null) requestSession.startTimer(requestSession.delay);
                break;
            }
            // Uncompressed identity payload for private events: byte 0 is the checksum, then
            // records keyed by a 4-byte athlete id up to arg1. Empty answers retry after 5 s
            // instead of 15.
            case 36: {
                if (requestSession != null) requestSession.cancelTimer();
                if (message.arg1 == 0) {

                    //Set request timer
                    if (athleteHandler == null) athleteHandler = new Handler(Looper.getMainLooper());
                    else athleteHandler.removeCallbacksAndMessages(null);
                    athleteHandler.postDelayed(new TrackingRefreshRunnable(this), 5 * 1000);

                    if (requestSession != null) requestSession.startTimer(requestSession.delay);
                    break;
                }

                byte[] rawData = message.getData().getByteArray("rawData");
                // There is no minimum length here. A 1-byte payload holds only the checksum: the
                // loop is skipped, but the checksum is still saved and polling continues.
                if (rawData == null || message.arg1 > rawData.length) {
                    if (requestSession != null) requestSession.startTimer(requestSession.delay);
                    break;
                }
                int checksum = MapUtils.readUnsignedByte(rawData, 0);
                if (checksum == lastChecksum) {
                    if (requestSession != null) requestSession.startTimer(requestSession.delay);
                    break;
                }

                //First byte is the checksum
                int offset = 1;
                while (offset < message.arg1) {

                    // Each record needs at least its 4-byte id before readIdentity runs; a shorter
                    // tail aborts without saving the checksum.
                    if (message.arg1 < offset + 4) {
                        if (requestSession != null) requestSession.startTimer(requestSession.delay);
                        return;
                    }

                    long athleteId = MapUtils.readUnsignedIntOr(rawData, offset, 0L);
                    RideSnapshot foundAthlete = null;

                    for (RideSnapshot athlete : athletes) {
                        if (athlete.id == athleteId) {
                            foundAthlete = athlete;
                            break;
                        }
                    }

                    if (foundAthlete != null) {
                        // As with readProfile, the returned value is the next offset, and 0 marks
                        // a malformed record.
                        offset = foundAthlete.readIdentity(rawData, offset);
                        if (offset == 0) {
                            if (requestSession != null) requestSession.startTimer(requestSession.delay);
                            return;
                        }
                    } else {
                        // New entries take privateEvent.startTime, so this payload type relies on
                        // privateEvent being set.
                        RideSnapshot newAthlete = new RideSnapshot(privateEvent.startTime, athleteId);
                        offset = newAthlete.readIdentity(rawData, offset);
                        if (offset == 0) {
                            if (requestSession != null) requestSession.startTimer(requestSession.delay);
                            return;
                        }

                        athletes.add(newAthlete);
                    }
                }

                //Save checksum
                lastChecksum = checksum;

                if (refreshEnabled) pollAthletes();

                //Refresh lists
                athleteList.updateAthletes(athletes);

                if (requestSession != null) requestSession.startTimer(requestSession.delay);
                break;
            }
            // Compressed position payload: bytes 0-2 hold the uncompressed size, then deflate
            // data. arg2 carries the server interval that paces the next request and pollAthletes.
            case 37:
            case 38: {
                if (altitudeSession != null) altitudeSession.cancelTimer();
                serverInterval = message.arg2;
                if (message.arg1 == 0) {

                    //Request update
                    if (altitudeHandler == null) altitudeHandler = new Handler(Looper.getMainLooper());
                    else altitudeHandler.removeCallbacksAndMessages(null);
                    altitudeHandler.postDelayed(new TrackingUpdateRunnable(this), 15 * 1000);

                    if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                    break;
                }

                byte[] rawData = message.getData().getByteArray("rawData");
                // Fewer than 3 bytes cannot hold the size header.
                if (rawData == null || message.arg1 < 3 || message.arg1 > rawData.length) {
                    if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                    break;
                }

                //Compressed payload starts after the uncompressed size
                int binLength = message.arg1 - 3;
                byte[] bin = new byte[binLength];
                System.arraycopy(rawData, 3, bin, 0, binLength);

                int uncompressedSize = MapUtils.readUnsignedInt24(rawData, 0);

                byte[] output = new byte[uncompressedSize];
                Inflater decompresser = new Inflater();
                decompresser.setInput(bin);

                try {
                    decompresser.inflate(output);
                } catch (DataFormatException e) {
                    if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                    break;
                } finally {
                    decompresser.end();
                }

                // Each record is a 2-byte code plus a 12-byte sample, or plus two 12-byte blocks
                // for a fix.
                int recordSize;
                if (message.what == 37)
                    recordSize = 2 + 12; //Single Location
                else
                    recordSize = 2 + 12 + 12; //Dead-reckoning location

                // Integer division drops a trailing partial record: 70 bytes give 5 records of 14,
                // or 2 records of 26 with 18 bytes left over.
                int records = uncompressedSize / recordSize;
                boolean change = false;
                long updateTime = System.currentTimeMillis();
                for (int i = 0; i < records; i++) {

                    int offset = i * recordSize;
                    int number = MapUtils.readUnsignedShort(output, offset);
                    RideSnapshot athlete = null;

                    //Search for athlete
                    for (RideSnapshot foundAthlete : athletes) {
                        if (foundAthlete.code == number) {
                            athlete = foundAthlete;
                            break;
                        }
                    }

                    if (athlete != null) {

                        // Captured before the update. An athlete that this record initializes gets
                        // its marker created via setMarkerIcon, while one that was already
                        // initialized only has its marker moved.
                        boolean needsZoom = !athlete.initialized;
                        if (message.what == 37) {
                            athlete.updateFromSample(output, offset + 2, updateTime);
                        } else {
                            // recordSize is 26 in this branch, so the last argument is true.
                            athlete.updateFromFix(output, offset + 2, updateTime, recordSize != 2 + 12);
                        }

                        if (athlete.initialized) {
                            if (needsZoom) {
                                mapHelper.setMarkerIcon(this, athlete);
                            } else {
                                MapOverlayController overlay = mapHelper.map;
                                if (overlay != null) overlay.updateMarkerPosition(athlete);
                            }
                        }

                    } else {
                        //Athlete not found
                        athlete = new RideSnapshot(race.date, number);

                        if (message.what == 37) {
                            athlete.updateFromSample(output, offset + 2, updateTime);
                        } else {
                            athlete.updateFromFix(output, offset + 2, updateTime, recordSize != 2 + 12);
                        }

                        // A new athlete gets a marker only if this first record already
                        // initialized it.
                        if (athlete.initialized) mapHelper.setMarkerIcon(this, athlete);

                        athletes.add(athlete);
                        change = true;
                    }
                }

                // New codes refresh the list and start requestAthleteInfo, so their profiles come
                // with the next profile answer.
                if (change) {
                    athleteList.updateAthletes(athletes);
                    requestAthleteInfo();
                }

                // Fitting happens once, on the first position payload; after that the camera is
                // left to the user and to the follow logic.
                if (firstFit) {
                    firstFit = false;
                    MapOverlayController overlay = mapHelper.map;
                    if (overlay != null) overlay.fitBounds(userType == USER_TYPE_2 || userType == USER_TYPE_4);
                }

                if (following) updateAthleteInfo();

                //Request update
                if (altitudeHandler == null) altitudeHandler = new Handler(Looper.getMainLooper());
                else altitudeHandler.removeCallbacksAndMessages(null);
                // The next poll delay comes from computeRetryDelay using the spectator refresh
                // preference, the battery level (full while charging), the server interval and
                // race.flags, so race must be set here too.
                altitudeHandler.postDelayed(new TrackingUpdateRunnable(this), MapUtils.computeRetryDelay(PreferenceStore.getSpectatorRefreshDelay(), charging ? 1.0F : batteryLevel, serverInterval, race.flags));

                if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                break;
            }
            // Uncompressed position payload for private events, with records keyed by 4-byte ids.
            // An arg1 of 2 is a status rather than a length: it shows a toast with the arg2 count
            // and retries in 5 s without touching serverInterval.
            case 42:
            case 43: {
                if (altitudeSession != null) altitudeSession.cancelTimer();
                if (message.arg1 == 2) {

                    //Show Toast message
                    Toast.makeText(this, getResources().getQuantityString(R.plurals.unassigned_queue_size, message.arg2), Toast.LENGTH_LONG).show();

                    //Request update
                    if (altitudeHandler == null) altitudeHandler = new Handler(Looper.getMainLooper());
                    else altitudeHandler.removeCallbacksAndMessages(null);
                    altitudeHandler.postDelayed(new TrackingUpdateRunnable(this), 5 * 1000);

                    if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                    break;
                }

                serverInterval = message.arg2;
                if (message.arg1 == 0) {

                    //Request update
                    if (altitudeHandler == null) altitudeHandler = new Handler(Looper.getMainLooper());
                    else altitudeHandler.removeCallbacksAndMessages(null);
                    altitudeHandler.postDelayed(new TrackingUpdateRunnable(this), 5 * 1000);

                    if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                    break;
                }

                byte[] rawData = message.getData().getByteArray("rawData");
                if (rawData == null || message.arg1 > rawData.length) {
                    if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                    break;
                }

                int recordSize;
                if (message.what == 42)
                    recordSize = 4 + 12; //Single Location
                else
                    recordSize = 4 + 12 + 12; //Dead-reckoning location

                // Records are 16 or 28 bytes; e.g. arg1 = 64 with what 42 gives 4 records.
                int records = message.arg1 / recordSize;
                long updateTime = System.currentTimeMillis();
                for (int i = 0; i < records; i++) {

                    int offset = i * recordSize;
                    long athleteId = MapUtils.readUnsignedInt(rawData, offset);

                    //Search for athlete
                    for (RideSnapshot foundAthlete : athletes) {

                        // Ids without an entry are skipped. Unlike 37/38 this case never adds
                        // athletes, so entries come only from the identity payload of case 36.
                        if (foundAthlete.id != athleteId) continue;

                        boolean needsZoom = !foundAthlete.initialized;
                        if (message.what == 42) {
                            foundAthlete.updateFromSample(rawData, offset + 4, updateTime);
                        } else {
                            foundAthlete.updateFromFix(rawData, offset + 4, updateTime, recordSize == 4 + 12 + 12);
                        }

                        if (foundAthlete.initialized) {
                            // The own entry is reset to uninitialized after each record, so server
                            // data never gives it a marker; the own position is shown by the self
                            // marker that update() maintains.
                            if (athleteId == selfId) {
                                foundAthlete.initialized = false;
                            } else if (needsZoom) {
                                mapHelper.setMarkerIcon(this, foundAthlete);
                            } else {
                                MapOverlayController overlay = mapHelper.map;
                                if (overlay != null) overlay.updateMarkerPosition(foundAthlete);
                            }
                        }
                        break;
                    }
                }

                if (firstFit) {
                    firstFit = false;
                    MapOverlayController overlay = mapHelper.map;
                    if (overlay != null) overlay.fitBounds(userType == USER_TYPE_2 || userType == USER_TYPE_4);
                }

                if (following) updateAthleteInfo();

                //Request update
                if (altitudeHandler == null) altitudeHandler = new Handler(Looper.getMainLooper());
                else altitudeHandler.removeCallbacksAndMessages(null);
                // Same pacing as 37/38, but with 0 in place of race.flags, so this path does not
                // read race.
                altitudeHandler.postDelayed(new TrackingUpdateRunnable(this), MapUtils.computeRetryDelay(PreferenceStore.getSpectatorRefreshDelay(), charging ? 1.0F : batteryLevel, serverInterval, 0));

                if (altitudeSession != null) altitudeSession.startTimer(altitudeSession.delay);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares the two requests that pollAthletes alternates between: resumeRequest for polls
     * inside the refresh period, refreshRequest once the period has run out. Each starts with a
     * code byte taken as the first byte of MapUtils.intToBytes; the layout depends on race flags,
     * organization status and tier data. Without a race, or a private event with tier data,
     * nothing is built and the activity leaves.
     */
    public final void buildRequests() {

        //Request format depends on the type of user
        if (race != null) {

            // Only the first two bytes of intToBytes(race.id) are used as the event id.
            byte[] eventRegistration = MapUtils.intToBytes(race.id);

            // Bit 64 of race.flags selects codes 50 to 53 instead of 38 and 39.
            if ((race.flags & 64) == 64) {

                // Organizations with tier data also send the 12-byte tier payload, making 15 bytes
                // in all.
                if (isOrganization && TierStateManager.getInstance().hasTierData()) {

                    //ID || TOKEN[12 bytes] || EVENT ID[2 bytes]
                    resumeRequest = new byte[15];
                    resumeRequest[0] = MapUtils.intToBytes(50)[0];
                    System.arraycopy(TierStateManager.getInstance().getPayload(), 0, resumeRequest, 1, 12);
                    resumeRequest[13] = eventRegistration[0];
                    resumeRequest[14] = eventRegistration[1];

                    refreshRequest = new byte[15];
                    refreshRequest[0] = MapUtils.intToBytes(51)[0];
                    System.arraycopy(TierStateManager.getInstance().getPayload(), 0, refreshRequest, 1, 12);
                    refreshRequest[13] = eventRegistration[0];
                    refreshRequest[14] = eventRegistration[1];

                } else {

                    //ID || EVENT ID (2 bytes)
                    resumeRequest = new byte[3];
                    resumeRequest[0] = MapUtils.intToBytes(52)[0];
                    resumeRequest[1] = eventRegistration[0];
                    resumeRequest[2] = eventRegistration[1];

                    refreshRequest = new byte[3];
                    refreshRequest[0] = MapUtils.intToBytes(53)[0];
                    refreshRequest[1] = eventRegistration[0];
                    refreshRequest[2] = eventRegistration[1];
                }

            } else {

                //ID || EVENT ID (2 bytes)
                resumeRequest = new byte[3];
                resumeRequest[0] = MapUtils.intToBytes(38)[0];
                resumeRequest[1] = eventRegistration[0];
                resumeRequest[2] = eventRegistration[1];

                refreshRequest = new byte[3];
                refreshRequest[0] = MapUtils.intToBytes(39)[0];
                refreshRequest[1] = eventRegistration[0];
                refreshRequest[2] = eventRegistration[1];
            }
        }
        else if (privateEvent != null && TierStateManager.getInstance().hasTierData()) {

            //Private mode

            //ID || TOKEN[12 bytes] || OWNER ID[4 bytes] || EVENT ID[2 bytes]
            resumeRequest = new byte[19];
            // The 4-byte slot gets the first bytes of longToBytes(privateEvent.eventId) and the
            // 2-byte slot privateEvent.userType, the same pairing that saveResult returns as
            // ownerId and eventId.
            resumeRequest[0] = MapUtils.intToBytes(44)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, resumeRequest, 1, 12);
            System.arraycopy(MapUtils.longToBytes(privateEvent.eventId), 0, resumeRequest, 13, 4);
            System.arraycopy(MapUtils.intToBytes(privateEvent.userType), 0, resumeRequest, 17, 2);

            refreshRequest = new byte[19];
            refreshRequest[0] = MapUtils.intToBytes(45)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, refreshRequest, 1, 12);
            System.arraycopy(MapUtils.longToBytes(privateEvent.eventId), 0, refreshRequest, 13, 4);
            System.arraycopy(MapUtils.intToBytes(privateEvent.userType), 0, refreshRequest, 17, 2);

        } else {

            // The requests keep whatever values they held before.
            goToMainMenu();
        }
    }

    /**
     * Nulling the field lets startTracking and onPause call this repeatedly.
     */
    public final void dismissConfirmDialog() {

        //Dismiss confirm dialog
        if (confirmDialog != null) {

            confirmDialog.dismissSafely();
            confirmDialog = null;
        }
    }

    /**
     * Cancels, then nulls, so callers can start a fresh session at once; pollAthletes relies on
     * this to keep only one position session.
     */
    public final void cancelAltitudeSession() {

        //Cancel actual session
        if (altitudeSession != null) {

            altitudeSession.cancel();
            altitudeSession = null;
        }
    }

    /**
     * Same pattern for profile and logout sessions, used by requestAthleteInfo before each new
     * request.
     */
    public final void cancelRequestSession() {

        //Cancel actual session
        if (requestSession != null) {

            requestSession.cancel();
            requestSession = null;
        }
    }

    /**
     * Animation loop. It moves the markers of initialized athletes inside the visible bounds to
     * their estimated positions, recenters on the followed athlete near the edge, and reposts
     * itself through refreshHandler. With no athletes yet it retries after 1 s; while paused it
     * stops, and onPause removes any pending post.
     */
    public final void refreshAthleteMarkers() {
        if (paused)

            return;

        if (athletes == null || athletes.size() == 0) {
            //Remove all handlers
            if (refreshHandler == null) refreshHandler = new Handler(Looper.getMainLooper());
            else refreshHandler.removeCallbacksAndMessages(null);

            refreshHandler.postDelayed(new TrackingRefreshRunnable2(this), 1 * 1000);

            return;
        }

        long actualTime = System.currentTimeMillis();
        ViewportBounds mybounds = mapHelper.getVisibleBounds();
        for (RideSnapshot athlete : athletes) {

            //Verify in athlete was initialized
            if (!athlete.initialized) continue;

            //Athlete in viewport
            LatLngPoint mypos = athlete.currentPoint(false);
            // Strict bounds test: athletes on or outside the visible edges are not animated this
            // frame.
            if (mypos.latitude > mybounds.south && mypos.latitude < mybounds.north
                    && mypos.longitude > mybounds.west && mypos.longitude < mybounds.east) {

                //Animate
                athlete.statistics.estimatePosition(actualTime);
                MapOverlayController overlay = mapHelper.map;
                if (overlay != null) overlay.updateMarkerPosition(athlete);
            }
        }

        //Camera bounds tracking
        if (!userMovedMap && following && followedAthlete != null) {

            LatLngPoint athlete = followedAthlete.currentPoint(false);

            //20% margin on each side of the viewport
            double horizontalOffset = (mybounds.north - mybounds.south) * 0.20;
            // 20% of the latitude and longitude spans: e.g. south 40.0 and north 40.1 give 0.02,
            // so a latitude below 40.02 or above 40.08 recenters.
            double verticalOffset = (mybounds.east - mybounds.west) * 0.20;

            //Update camera to center athlete on screen
            if (athlete.latitude < mybounds.south + horizontalOffset || athlete.latitude > mybounds.north - horizontalOffset)
                centerOnFollowedAthlete();
            else if (athlete.longitude < mybounds.west + verticalOffset || athlete.longitude > mybounds.east - verticalOffset)
                centerOnFollowedAthlete();
        }

        //Animate at 12 FPS (estimation)
        if (refreshHandler == null) refreshHandler = new Handler();
        else refreshHandler.removeCallbacksAndMessages(null);

        // 1000 / 12 is integer division, so frames are 83 ms apart.
        refreshHandler.postDelayed(new TrackingRefreshRunnable2(this), 1000 / 12);
    }

    /**
     * Draws the route, its start and end markers and the altitude chart, and keeps the points in
     * trackCursor for the progress estimate. The first and last points are read directly, so the
     * track must hold at least one point. routeLoaded turning true is what shows the race
     * percentage row in onAthleteSelected.
     */
    public final void showTrack(EncodedTrack encodedTrack) {

        //Convert and show track on map
        int points = encodedTrack.points.size();
        TrackPoint trackPoint;
        LatLngPoint latLngPoint;

        ArrayList<LatLngPoint> trackPoints = new ArrayList<LatLngPoint>();
        for (int i = 0; i < points; i++) {
            trackPoint = encodedTrack.points.get(i);

            latLngPoint = new LatLngPoint(trackPoint.latitude, trackPoint.longitude);
            trackPoints.add(latLngPoint);
        }

        //Show track on map
        MapOverlayController overlay = mapHelper.map;
        if (overlay != null) overlay.drawTrack(this, trackPoints);

        // The camera is zoomed to the route before the end markers are added.
        mapHelper.zoomToTrack();
        LatLngPoint start = new LatLngPoint(encodedTrack.points.get(0).latitude, encodedTrack.points.get(0).longitude);
        LatLngPoint end = new LatLngPoint(encodedTrack.points.get(points - 1).latitude, encodedTrack.points.get(points - 1).longitude);
        overlay = mapHelper.map;
        if (overlay != null) overlay.addStartStopMarkers(this, start, end);

        trackCursor = new PointCursor(encodedTrack.points);
        altitudeDownImage.setVisibility(View.VISIBLE);
        showAltitudeProfile();
        MapUtils.setupAltitudeChart(this, altitudeProfile.chart, encodedTrack.points);
        routeLoaded = true;
    }

    /**
     * When this is the task's root, the main menu starts in a new, cleared task; otherwise
     * finish() alone returns to the activity below.
     */
    public final void goToMainMenu() {
        if (isTaskRoot()) {

            Intent mainMenu = new Intent(this, MainMenu_Activity.class);
            mainMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainMenu);
        }

        finish();
    }

    /**
     * Starts the next position session. The refresh period grows with the server interval as (15 +
     * 0.45 × serverInterval) s: e.g. 20 gives 24000 ms and an 8000 ms backoff, while 0 gives 15000
     * ms. Inside the period since the last full refresh it sends resumeRequest; after that it
     * sends refreshRequest and restarts the period.
     */
    public final void pollAthletes() {

        if (!refreshEnabled || paused)

            return;

        //Calculate athletes information update period
        long refreshPeriod = (long) ((15 + (serverInterval * 0.45f)) * 1000);
        // The backoff is one third of the period and is passed to the session for both of its
        // timing values.
        long backOffPeriod = refreshPeriod / 3;

        //Calculate system time difference from last athletes information update
        long actualTime = System.currentTimeMillis();
        if (actualTime - lastPollTime < refreshPeriod) {

            cancelAltitudeSession();
            altitudeSession = new TransferSession(this, "", resumeRequest, -1, backOffPeriod, backOffPeriod, new TrackingResumeListener(this), 0, false);
        } else {

            lastPollTime = actualTime;

            cancelAltitudeSession();
            altitudeSession = new TransferSession(this, "", refreshRequest, -1, backOffPeriod, backOffPeriod, new TrackingTimeoutListener(this), 0, false);
        }
    }

    /**
     * Starts a session that asks for athlete profiles, whose answers return as messages 27 and 36.
     * USER_TYPE_1/2 send a 3-byte race request, which reads race.id, so race must be set.
     * USER_TYPE_3/4 send a 19-byte private-event request when tier data exists. In every other
     * case the current session is left running.
     */
    public final void requestAthleteInfo() {

        if (paused)

            return;

        if (userType == USER_TYPE_2 || userType == USER_TYPE_1) {

            // Code byte, then the first two bytes of intToBytes(race.id), as in buildRequests.
            byte[] eventRegistration = new byte[3];
            eventRegistration[0] = MapUtils.intToBytes(28)[0];
            byte[] id = MapUtils.intToBytes(race.id);
            eventRegistration[1] = id[0];
            eventRegistration[2] = id[1];

            cancelRequestSession();
            requestSession = new TransferSession(this, "", eventRegistration, -1, 2500L, 5000L, null, 0, false);
        } else if ((userType == USER_TYPE_4 || userType == USER_TYPE_3) && TierStateManager.getInstance().hasTierData()) {

            // Same 19-byte layout as the private-event poll requests, with its own code byte.
            byte[] eventRegistration = new byte[19];
            eventRegistration[0] = MapUtils.intToBytes(37)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, eventRegistration, 1, 12);
            System.arraycopy(MapUtils.longToBytes(privateEvent.eventId), 0, eventRegistration, 13, 4);
            System.arraycopy(MapUtils.intToBytes(privateEvent.userType), 0, eventRegistration, 17, 2);

            cancelRequestSession();
            requestSession = new TransferSession(this, "", eventRegistration, -1, 1000L, 2000L, null, 0, false);
        }
    }

    /**
     * Turns auto-centering back on. When asked, or when no own position exists yet, it starts the
     * location client and requests a fix. A checkGpsState result of 1 means the permission dialog
     * is showing, so nothing starts and onRequestPermissionsResult calls goToMe after a grant.
     * With GPS off it warns but still starts the client. A known position moves the camera at
     * once.
     */
    public final void goToMe(boolean setCamera) {

        //Enable auto-zoom and center
        autoCenter = true;

        if (setCamera || selfSample == null) {

            //GPS state
            int permissionMode = checkGpsState();
            if (permissionMode == 0) {

                //Set GPS tracking
                locationClient.start(getApplicationContext());
                locationClient.requestLocation();
            } else if (permissionMode == 2) {

                //GPS not available
                if (!paused)
                    Toast.makeText(this, getString(R.string.service_cant_go_to_me_gps_off), Toast.LENGTH_LONG).show();

                //Set GPS tracking
                locationClient.start(getApplicationContext());
                locationClient.requestLocation();
            }
        }

        if (selfSample != null) mapHelper.moveTo(selfSample.point.latitude, selfSample.point.longitude);
    }

    /**
     * Uses the live self sample for the own entry instead of the server estimate. An exactly zero
     * latitude or longitude counts as no position and leaves the camera alone.
     */
    public final void centerOnFollowedAthlete() {

        if (!following || followedAthlete == null) return;

        LatLngPoint latLngPoint;

        if (followedAthlete.id == selfId && selfSample != null)

            latLngPoint = selfSample.point;
        else

            latLngPoint = followedAthlete.currentPoint(true);


        if (latLngPoint.latitude != 0.0 && latLngPoint.longitude != 0.0)

            mapHelper.moveTo(latLngPoint.latitude, latLngPoint.longitude);

    }

    /**
     * forceHide lets onCreate hide the panel regardless of paused; otherwise nothing happens while
     * paused. isAdded prevents a transaction on a detached fragment.
     */
    public final void hideAltitudeProfile(boolean forceHide) {
        if (altitudeProfile.isAdded() && (!paused || forceHide)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(altitudeProfile);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same rules as hideAltitudeProfile, for the athlete info panel.
     */
    public final void hideAthleteInfo(boolean forceHide) {
        if (athleteInfo.isAdded() && (!paused || forceHide)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(athleteInfo);
            fragmentTransaction.commit();
        }
    }

    /**
     * Only state 100 is handled, which onConnected also passes; other states change nothing.
     */
    @Override
    public void onConnecting(BluetoothDevice device, int connectionState) {
        if (connectionState == 100) {
            heartRateLayout.setVisibility(View.VISIBLE);
            heartRateText.setText("-");
            Toast.makeText(this, getString(R.string.heart_rate_sensor_connected, BluetoothSensorManager.getInstance().getDeviceName()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hiding the list brings the search button back; showAthleteList does the reverse.
     */
    public final void hideAthleteList(boolean forceHide) {
        if (athleteList.isAdded() && (!paused || forceHide)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(athleteList);
            fragmentTransaction.commit();
            searchImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts on the code returned by register. Codes 1 and 5 connect to the saved sensor, and 2 and
     * 3 detach this listener and show their error toast. Code 4 asks the system to enable
     * Bluetooth, and onActivityResult calls this method again on success. Other codes do nothing.
     */
    public final void connectHeartRateSensor() {
        switch (BluetoothSensorManager.getInstance().register(this, this)) {
            case 1:
                BluetoothSensorManager.getInstance().connectSaved(this);
                break;
            case 2:
                BluetoothSensorManager.removeListener(this, this);
                Toast.makeText(this, getString(R.string.heart_sensor_pairing_error_initializing), Toast.LENGTH_LONG).show();
                break;
            case 3:
                BluetoothSensorManager.removeListener(this, this);
                Toast.makeText(this, getString(R.string.heart_sensor_pairing_error_ble), Toast.LENGTH_LONG).show();
                break;
            case 4:
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ACTIVITY_REQUEST_SENSOR);
                break;
            case 5:
                BluetoothSensorManager.getInstance().connectSaved(this);
                break;
        }
    }

    /**
     * Runs only once. For USER_TYPE_2, and for USER_TYPE_4 with tier data, it sends a logout
     * request whose confirmation arrives as message 2. USER_TYPE_4 without tier data shuts the
     * service down locally and leaves at once. For other types only the flags are set and nothing
     * is sent.
     */
    public final void logout(boolean showLoading) {

        if (logoutStarted)

            return;

        //Set flag
        logoutStarted = true;

        // With showLoading the service is told to stop (message 6) and pendingFlags restarts at 0,
        // so both the service stop and the server reply are needed before leaving.
        if (showLoading) {

            //Reset flag and send stop signal
            pendingFlags = 0;
            Message message = new Message();
            message.what = 6;
            locationClient.sendMessage(message);
        } else {

            // Without showLoading the service side counts as done already.
            pendingFlags = 1;
        }

        if (userType == USER_TYPE_2) {

            byte[] request = new byte[9];
            request[0] = MapUtils.intToBytes(4)[0];

            System.arraycopy(athleteToken, 0, request, 1, 8);

            // The new session replaces requestSession without cancelRequestSession being called
            // first.
            cancelPendingWork();
            requestSession = new TransferSession(this, getString(R.string.logout_dialog_trying), request, 5, 1000L, 1000L, new TrackingLogoutFailedListener(this), 0, true);
        } else if (userType == USER_TYPE_4) {

            if (TierStateManager.getInstance().hasTierData()) {

                byte[] request = new byte[19];
                request[0] = MapUtils.intToBytes(4)[0];
                System.arraycopy(TierStateManager.getInstance().getPayload(), 0, request, 1, 12);
                System.arraycopy(MapUtils.longToBytes(privateEvent.eventId), 0, request, 13, 4);
                System.arraycopy(MapUtils.intToBytes(privateEvent.userType), 0, request, 17, 2);

                cancelPendingWork();
                requestSession = new TransferSession(this, getString(R.string.logout_dialog_trying), request, 5, 1000L, 1000L, new LogoutFailedDialogListener(this), 0, true);
            } else {
                // No request is sent here: the sensor listener is removed and the service paused,
                // unbound and stopped before the result is saved.
                BluetoothSensorManager.removeListener(this, this);
                locationClient.pause();
                locationClient.unbind(getApplicationContext());
                locationClient.stop(getApplicationContext());

                saveResult();
                goToMainMenu();
            }
        }
    }

    /**
     * Writes a GPX file and returns the totals through setResult, but only with at least two
     * entries. Start times are multiplied by 1000 because they are kept in seconds, as the 90 * 60
     * offset in updateAthleteInfo shows. With neither a race nor a private event nothing is saved.
     */
    public final void saveResult() {
        if (performanceEntries != null && performanceEntries.size() >= 2) {
            if (race != null) {
                MapUtils.saveTrackGpxDetailed(this, race.name, race.date * 1000L, performanceEntries, true);
                Intent intent = new Intent();
                intent.putExtra("eventId", race.id);
                intent.putExtra("ceg", elevationGain);
                intent.putExtra("cel", elevationLoss);
                intent.putExtra("eventName", race.name);
                intent.putExtra("eventStartTime", race.date);
                intent.putExtra("performanceEntries", performanceEntries);
                setResult(RESULT_OK, intent);
            } else if (privateEvent != null) {
                MapUtils.saveTrackGpxDetailed(this, privateEvent.eventName, privateEvent.startTime * 1000L, performanceEntries, true);
                Intent intent = new Intent();
                intent.putExtra("ownerId", privateEvent.eventId);
                intent.putExtra("eventId", privateEvent.userType);
                intent.putExtra("ceg", elevationGain);
                intent.putExtra("cel", elevationLoss);
                intent.putExtra("eventName", privateEvent.eventName);
                intent.putExtra("eventStartTime", privateEvent.startTime);
                intent.putExtra("performanceEntries", performanceEntries);
                setResult(RESULT_OK, intent);
            }
        }
    }

    /**
     * There is no force flag here, so nothing is shown while paused.
     */
    public final void showAltitudeProfile() {
        if (altitudeProfile.isAdded() && !paused) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(altitudeProfile);
            fragmentTransaction.commit();
        }
    }

    /**
     * Hides the list, shows the info panel (its percentage row only once a route is loaded), and
     * makes the tapped athlete the followed one. Only the first selection starts following, stops
     * following self, recenters and shows the toast. Later selections just switch athletes, and
     * refreshAthleteMarkers recenters once the athlete nears the edge.
     */
    @Override
    public void onAthleteSelected(RideSnapshot athlete) {
        if (paused) return;

        hideAthleteList(false);

        if (athleteInfo.isAdded() && !paused) {
            if (routeLoaded) {
                athleteInfo.racePercentageLayout.setVisibility(View.VISIBLE);
            } else {
                athleteInfo.racePercentageLayout.setVisibility(View.GONE);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(athleteInfo);
            fragmentTransaction.commit();
        }

        followedAthlete = athlete;
        updateAthleteInfo();

        if (!following) {
            following = true;
            stopFollowingSelf();
            centerOnFollowedAthlete();
            Toast.makeText(this, getString(R.string.main_you_are_following, getAthleteName(followedAthlete)), Toast.LENGTH_SHORT).show();
        }
    }

    public final void showAthleteList(boolean forceOpen) {
        if (athleteList.isAdded() && (!paused || forceOpen)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.show(athleteList);
            fragmentTransaction.commit();
            searchImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        onConnecting(device, 100);
    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        heartRateLayout.setVisibility(View.GONE);
        heartRateText.setText("-");
        Toast.makeText(this, getString(R.string.heart_rate_sensor_disconnected, BluetoothSensorManager.getInstance().getDeviceName()), Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces any open stop dialog, so at most one is tracked in stopDialog. forceOpen lets
     * onCreate and onNewIntent show it while paused.
     */
    public final void showStopDialog(boolean forceOpen) {

        if (paused && !forceOpen)

            return;

        if (stopDialog != null) {

            //Remove dialog
            stopDialog.dismiss();
            stopDialog = null;
        }

        //Confirm dialog
        stopDialog = new ConfirmStopDialog();

        //Stop listener
        stopDialog.listener = new TrackingListenerStub(this);
        stopDialog.show(getSupportFragmentManager(), "StopDialogFragment");
    }

    /**
     * Starts the service in tracking mode once the permission is granted and GPS is on. A result
     * of 1 means the permission dialog is showing, and onRequestPermissionsResult calls this again
     * for USER_TYPE_2/4. A result of 2 asks in a dialog; confirming re-runs the whole check, and
     * cancelling leaves the screen.
     */
    public final void startTracking() {

        if (permissionDenied)

            return;

        int permissionMode = checkGpsState();

        if (permissionMode == 0) {

            //Set GPS tracking
            locationClient.start(getApplicationContext());

            if (race != null) {

                //Start service with RACE configuration
                if (locationClient.state != 1) {
                    Message message = new Message();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("race", race);
                    bundle.putByteArray("athleteToken", athleteToken);
                    bundle.putString("athleteNumber", athleteNumber);
                    bundle.putString("athleteCode", athleteCode);
                    message.setData(bundle);
                    // The state becomes 1 only when the send succeeds, so a failed send is retried
                    // on the next call.
                    if (locationClient.sendMessage(message)) {
                        locationClient.state = 1;
                    }
                }
            } else if (privateEvent != null) {

                //Start service with PRIVATE EVENT configuration
                if (locationClient.state != 1) {
                    Message message = new Message();
                    message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("privateEvent", privateEvent);
                    message.setData(bundle);
                    if (locationClient.sendMessage(message)) {
                        locationClient.state = 1;
                    }
                }

                // Recorded once; onDestroy later subtracts the elapsed seconds from the free
                // slots.
                if (!TierState.getInstance().isPremium() && sessionStart == 0L && userType == USER_TYPE_4)
                    sessionStart = System.currentTimeMillis();
            }
        } else if (permissionMode == 2) {
            //GPS not available

            if (!paused) {

                //Dismiss confirm dialog
                dismissConfirmDialog();

                //Confirm dialog
                confirmDialog = new ConfirmDialog();

                // The activity keeps a single confirm dialog, because dismissConfirmDialog runs
                // just before this one is built.
                confirmDialog.configure(getString(R.string.service_cant_start_tracking_gps_off_title),
                        getString(R.string.service_cant_start_tracking_gps_off_description),
                        getString(R.string.service_cant_start_tracking_gps_off_yes),
                        getString(R.string.service_cant_start_tracking_gps_off_no), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {

                        //Start tracking!
                        startTracking();
                    }

                    @Override
                    public void onCancel() {

                        //Go to main menu
                        goToMainMenu();
                    }
                });

                confirmDialog.show(getSupportFragmentManager(), "GenericBinaryDialog");
            }
        }
    }

    /**
     * Clears auto-centering. For USER_TYPE_1/3 it also stops the location client and hides the
     * satellite icon; tracking types keep the service running.
     */
    public final void stopFollowingSelf() {
        autoCenter = false;

        if (userType == USER_TYPE_1 || userType == USER_TYPE_3) {

            locationClient.unbind(getApplicationContext());
            locationClient.stop(getApplicationContext());
            satelliteImage.setVisibility(View.GONE);
        }
    }

    /**
     * Feeds the info panel with the followed athlete and, when a route is loaded, with its
     * progress as a fraction of the route points. The start reference is 90 * 60 = 5400 s before
     * race.date for a race, or the private event's start time. Off the route, or without a route,
     * the panel gets zero distance and progress.
     */
    public final void updateAthleteInfo() {
        long initTime = 0;
        if (race != null) {
            initTime = race.date - 90 * 60;
        } else if (privateEvent != null) {
            initTime = privateEvent.startTime;
        }

        //Estimate advance
        float distanceAdvance = -1;
        if (trackCursor != null) {
            //Update last index on track
            trackCursor.index = 0;
            trackCursor.exhausted = false;

            //Calculate percentage
            double latitude = followedAthlete.currentPoint(false).latitude;
            double longitude = followedAthlete.currentPoint(false).longitude;

            // At least two points are needed because the fraction divides by size - 1.
            if (trackCursor.points != null && trackCursor.points.size() > 1) {
                double miniIndex;
                if (!trackCursor.exhausted) {

                    //Reset index to start position
                    miniIndex = 1e8;
                    // Full scan for the nearest route point. E.g. with 201 points and the nearest
                    // at index 50, 40 m away, progress is 50/200 = 0.25; at 150 m it is -1.
                    trackCursor.index = 0;
                    for (int i = 0; i < trackCursor.points.size(); i++) {

                        double distance = MapUtils.haversineDistance(latitude, longitude, trackCursor.points.get(i).latitude, trackCursor.points.get(i).longitude);
                        if (distance < miniIndex) {

                            miniIndex = distance;
                            trackCursor.index = i;
                        }
                    }

                    //Enable position finder
                    trackCursor.exhausted = true;

                    //100 meters threshold to consider athlete on track
                    if (miniIndex < 100)
                        distanceAdvance = trackCursor.index / ((float) (trackCursor.points.size() - 1));
                    else
                        distanceAdvance = -1;
                } else {

                    //Look for the closest point ahead of the last index first
                    miniIndex = 1e9;
                    double distance = 1e9;
                    for (int i = trackCursor.index; i < trackCursor.points.size(); i++) {

                        distance = MapUtils.haversineDistance(latitude, longitude, trackCursor.points.get(i).latitude, trackCursor.points.get(i).longitude);
                        if (distance < miniIndex) {

                            miniIndex = distance;
                            trackCursor.index = i;
                        }
                    }

                    //Within 25 meters of a point ahead, calculate percentage
                    if (miniIndex < 25) {
                        distanceAdvance = trackCursor.index / ((float) (trackCursor.points.size() - 1));
                    } else {

                        miniIndex = 1e9;
                        distance = 1e9;
                        for (int i = 0; i < trackCursor.points.size(); i++) {

                            distance = MapUtils.haversineDistance(latitude, longitude, trackCursor.points.get(i).latitude, trackCursor.points.get(i).longitude);
                            if (distance < miniIndex) {

                                miniIndex = distance;
                                trackCursor.index = i;
                            }
                        }

                        //100 meters threshold to consider athlete on track
                        if (miniIndex < 100)
                            distanceAdvance = trackCursor.index / ((float) (trackCursor.points.size() - 1));
                        else
                            distanceAdvance = -1;

                    }
                }
            }
        }

        if (distanceAdvance >= 0) {

            // Speed is truncated to a whole number before the ratio.
            float actualSpeed = (int) followedAthlete.speed;
            float maxSpeed = 0.0F;
            if (race != null)
                maxSpeed = race.distance;
            else if (track != null)
                maxSpeed = track.distance;
            float completionRate = 0.0F;
            // completionRate is speed over race or track distance; it stays 0 if either is 0.
            if (actualSpeed > 0.0 && maxSpeed > 0.0)
                completionRate = actualSpeed / maxSpeed;

            //Near the start or the end of a closed track, use the speed ratio to tell which one it is
            if (distanceAdvance < 0.01f) {

                // E.g. speed 12 over distance 40 gives 0.3, so progress 0.005 becomes 1.0; with a
                // ratio of 0.1, progress 0.995 becomes 0.0.
                if (completionRate > 0.25f) distanceAdvance = 1.0f;
            } else if (distanceAdvance > 0.99f) {

                if (completionRate < 0.25f) distanceAdvance = 0.0f;
            }

            //Update data
            athleteInfo.setActivity(followedAthlete, maxSpeed, distanceAdvance, initTime);
        } else
            athleteInfo.setActivity(followedAthlete, 0.0f, 0.0f, initTime);

    }

    /**
     * Maps the service's satellite state onto the icon: -1 and 3 hide it, 0 is red, 1 yellow and 2
     * green. Entering 2 from another state shows green and posts a TrackingHideRunnable after 3 s.
     * Once in 2 or 3, further 2s are ignored until -1, 0 or 1 arrives, so repeated fixes do not
     * restart the timer.
     */
    public final void updateSatelliteState(int state) {
        if (paused)

            return;


        switch (state) {
            case -1:
                satelliteImage.setVisibility(View.GONE);
                satelliteState = -1;
                break;
            case 0:
                satelliteImage.setVisibility(View.VISIBLE);
                satelliteImage.setColorFilter(Color.RED);
                satelliteState = 0;
                break;
            case 1:
                satelliteImage.setVisibility(View.VISIBLE);
                satelliteImage.setColorFilter(Color.YELLOW);
                satelliteState = 1;
                break;
            case 2:
                if (satelliteState != 2 && satelliteState != 3) {
                    satelliteImage.setVisibility(View.VISIBLE);
                    satelliteImage.setColorFilter(Color.GREEN);
                    satelliteState = 2;

                    if (satelliteHandler == null)
                        satelliteHandler = new Handler(Looper.getMainLooper());
                    else satelliteHandler.removeCallbacksAndMessages(null);

                    satelliteHandler.postDelayed(new TrackingHideRunnable(this), 3 * 1000);
                }
                break;
            case 3:
                satelliteImage.setVisibility(View.GONE);
                satelliteState = 3;
                break;
        }
    }

    /**
     * Rebuilds the requests, then drives the location service. Tracking types start it, send codes
     * 4 and 3, and may open the battery-optimization exemption screen. Other types with
     * auto-centering send code 4, starting the client and requesting a fix if that send fails. It
     * then asks for profiles and restarts the marker loop.
     */
    @Override
    public void onUpdate() {
        buildRequests();

        if (userType == USER_TYPE_2 || userType == USER_TYPE_4) {

            locationClient.start(getApplicationContext());

            Message message = new Message();
            message.what = 4;
            locationClient.sendMessage(message);

            Message recordMessage = new Message();
            recordMessage.what = 3;
            locationClient.sendMessage(recordMessage);

            //Ask to be excluded from battery optimizations
            if (Build.VERSION.SDK_INT >= 23) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                String packageName = getPackageName();
                if (!((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + packageName));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } else if ((userType == USER_TYPE_1 || userType == USER_TYPE_3) && autoCenter) {

            Message message = new Message();
            message.what = 4;
            if (!locationClient.sendMessage(message)) {
                locationClient.start(getApplicationContext());
                locationClient.requestLocation();
            }
        }

        requestAthleteInfo();
        refreshAthleteMarkers();
    }

    /**
     * Returns 0 when the permission is held and the GPS provider is on, and 2 when GPS is off. It
     * returns 1 after asking for the permission, because the answer comes later in
     * onRequestPermissionsResult. Below API 23 the permission counts as granted.
     */
    public final int checkGpsState() {
        //GPS permission
        if (!permissionGranted) {

            if (Build.VERSION.SDK_INT >= 23) {

                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION_SERVICE);
                    return 1;

                } else
                    permissionGranted = true;
            } else
                permissionGranted = true;
        }
        //GPS state
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))

            return 2;
        return 0;
    }

    /**
     * USER_TYPE_1/2 get "first - last", other types only the last name, and an entry with no names
     * falls back to its code. E.g. first "A" and last "B" give "A - B"; no names and code 17 give
     * "17".
     */
    public final String getAthleteName(RideSnapshot athlete) {
        String prefix = "";
        if (userType == USER_TYPE_1 || userType == USER_TYPE_2) {
            if (!athlete.firstName.isEmpty())
                prefix = ChartStyler.builderOf("").append(athlete.firstName).toString();

        }
        if (!athlete.lastName.isEmpty()) {
            if (userType == USER_TYPE_1 || userType == USER_TYPE_2)
                if (!prefix.isEmpty()) prefix = ChartStyler.concat(prefix, " - ");

            prefix = ChartStyler.builderOf(prefix).append(athlete.lastName).toString();
        }
        if (prefix.isEmpty()) {
            prefix = ChartStyler.builderOf(prefix).append(Integer.toString(athlete.code)).toString();
        }
        return prefix;
    }

    /**
     * Each press closes one layer: the info panel, then the list, then the altitude profile. After
     * that, tracking types get the stop dialog and the rest leave.
     */
    @Override
    public void onBackPressed() {
        if (!athleteInfo.isHidden()) {
            hideAthleteInfo(false);
        } else {
            if (!athleteList.isHidden()) {
                hideAthleteList(false);
            } else {
                if (!altitudeProfile.isHidden()) {
                    hideAltitudeProfile(false);
                } else {
                    switch (userType) {
                        case USER_TYPE_2:
                        case USER_TYPE_4:
                            showStopDialog(false);
                            break;
                        case USER_TYPE_1:
                        case USER_TYPE_3:
                        default:
                            goToMainMenu();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapHelper.onLowMemory();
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapHelper.onSaveInstanceState(outState);
    }

    /**
     * Charges the free tier for a running session, e.g. 600000 ms since sessionStart subtracts 600
     * slots, then releases the map, the sensor listener and the banner.
     */
    @Override
    public void onDestroy() {
        if (!TierState.getInstance().isPremium() && sessionStart != 0) {
            TierState.getInstance().slots -= (int) ((System.currentTimeMillis() - sessionStart) / 1000);
            sessionStart = 0;
        }

        mapHelper.onDestroy();
        BluetoothSensorManager.removeListener(this, this);

        AdView banner = adView;
        if (banner != null)
            banner.destroy();

        super.onDestroy();
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device) {

    }

    /**
     * Detaches from the sensor manager and hides the heart-rate views.
     */
    public void onSensorNotFound(final BluetoothDevice device) {
        BluetoothSensorManager.removeListener(this, this);
        heartRateLayout.setVisibility(View.GONE);
        heartRateText.setText("-");
        Toast.makeText(this, getString(R.string.heart_rate_sensor_not_found), Toast.LENGTH_LONG).show();
    }

    /**
     * Other status values are ignored.
     */
    @Override
    public void onStatusChanged(final int status) {

        //0: the sensor could not be reached or was lost; released after the manager's notify loop
        if (status == 0) new Handler(Looper.getMainLooper()).post(() -> onSensorNotFound(null));
    }

    @Override
    public void onHeartRateChanged(final int heartRate) {
        heartRateText.setText(Integer.toString(heartRate));
    }

    public final void cancelPendingWork() {
    }

    /**
     * An empty grantResults array is ignored. A grant continues where checkGpsState stopped, with
     * goToMe for USER_TYPE_1/3 and startTracking for USER_TYPE_2/4. A denial sets
     * permissionDenied, which makes later startTracking calls return at once, and posts the
     * matching notice runnable.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION_SERVICE && grantResults.length > 0) {
            //Permission granted - go on
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;

                switch (userType) {
                    case USER_TYPE_1:
                    case USER_TYPE_3: {
                        //Centers on position but does not follow
                        goToMe(true);
                        break;
                    }
                    case USER_TYPE_2:
                    case USER_TYPE_4: {
                        //Request GPS tracking
                        startTracking();
                        break;
                    }
                }
            }
            //Permission denied - go on
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                permissionGranted = false;
                permissionDenied = true;

                switch (userType) {
                    case USER_TYPE_1:
                    case USER_TYPE_3: {
                        new Handler().post(new TrackingGpsPermissionRunnable(this));

                        //Dont center automatically
                        autoCenter = false;
                        break;
                    }
                    case USER_TYPE_2:
                    case USER_TYPE_4: {
                        new Handler().post(new TrackingPermissionDialogRunnable(this));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Re-reads the fields that onCreate read, without rebuilding views, fragments or the map.
     * Absent extras reset the strings, parcelables and the entry list to null and userType to 0,
     * while the service state and the elevation totals keep their previous values through their
     * defaults.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        userType = intent.getIntExtra("userType", 0);
        isOrganization = intent.getBooleanExtra("isOrganization", false);
        athleteToken = intent.getByteArrayExtra("athleteToken");
        athleteNumber = intent.getStringExtra("athleteNumber");
        athleteCode = intent.getStringExtra("athleteCode");
        race = intent.getParcelableExtra("race");
        privateEvent = intent.getParcelableExtra("privateEvent");
        track = intent.getParcelableExtra("track");
        uri = intent.getParcelableExtra("uri");
        locationClient.state = intent.getIntExtra("serviceState", locationClient.state);

        elevationGain = (int) intent.getDoubleExtra("ceg", elevationGain);
        elevationLoss = (int) intent.getDoubleExtra("cel", elevationLoss);
        performanceEntries = intent.getParcelableArrayListExtra("performanceEntries");

        if (intent.getIntExtra("message", 0) == 1) showStopDialog(true);
    }

    /**
     * Only a successful Bluetooth enable request from connectHeartRateSensor leads to a new
     * connection attempt.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ACTIVITY_REQUEST_SENSOR && resultCode == RESULT_OK) {
            connectHeartRateSensor();
        }
    }

    /**
     * Bundles from the location service. Each may update the service state; the "message" key
     * picks the action, and a missing key reads as 0 and does nothing.
     */
    @Override
    public void update(final Observable observable, final Object aData) {
        Bundle aMessage = (Bundle) aData;
        if (aMessage != null) {

            //Service state
            locationClient.state = aMessage.getInt("state", locationClient.state);

            switch (aMessage.getInt("message")) {
                // The service reports finished totals; the stop dialog appears unless paused.
                case 1: {
                    elevationGain = aMessage.getInt("ceg", 0);
                    elevationLoss = aMessage.getInt("cel", 0);
                    performanceEntries = aMessage.getParcelableArrayList("performanceEntries");
                    showStopDialog(false);
                    break;
                }
                case 2: {
                    // Restarts tracking if the service reports state 0.
                    if ((userType == USER_TYPE_2 || userType == USER_TYPE_4) && locationClient.state == 0)
                        startTracking();
                    break;
                }
                // Own position fix. Zero fields keep their previous values, so a bundle without a
                // key, which reads as 0.0, does not erase the position. Each fix also sets
                // satellite state 2.
                case 3: {

                    //Check sample is not null
                    if (selfSample == null) selfSample = new RideSample();

                    double actualLatitude = aMessage.getDouble("latitude");
                    if (actualLatitude != 0.0)

                        selfSample.point.latitude = actualLatitude;


                    double actualLongitude = aMessage.getDouble("longitude");
                    if (actualLongitude != 0.0)

                        selfSample.point.longitude = actualLongitude;


                    float actualAccuracy = aMessage.getFloat("accuracy");
                    if (actualAccuracy != 0.0f)

                        selfSample.accuracy = actualAccuracy;


                    //Show user coordinates
                    if (actualLatitude != 0.0 && actualLongitude != 0.0) {
                        if (!selfDataShown) {
                            selfDataLayout.setVisibility(View.VISIBLE);
                            selfDataShown = true;
                        }
                        latitudeText.setText(getString(R.string.trackingactivity_my_latitude, actualLatitude));
                        longitudeText.setText(getString(R.string.trackingactivity_my_longitude, actualLongitude));
                        accuracyText.setText(getString(R.string.trackingactivity_my_accuracy, actualAccuracy));

                        //Update camera
                        if (autoCenter)
                            mapHelper.moveTo(actualLatitude, actualLongitude);

                        if (!mapHelper.map.updateSelfMarker(selfSample)) {
                            MapOverlayController overlay = mapHelper.map;
                            if (overlay != null) overlay.addSelfMarker(this, selfSample);
                        }
                    }

                    updateSatelliteState(2);
                    break;
                }
                case 5: {
                    updateSatelliteState(aMessage.getInt("state"));
                    break;
                }
                // The service has finished. pause() returning true means only an unbind is needed;
                // otherwise the service is also stopped. Bit 1 then joins pendingFlags, and if the
                // server reply is already in, the result is saved and the activity leaves.
                case 6: {
                    elevationGain = aMessage.getInt("ceg", 0);
                    elevationLoss = aMessage.getInt("cel", 0);
                    performanceEntries = aMessage.getParcelableArrayList("performanceEntries");
                    BluetoothSensorManager.removeListener(this, this);

                    //Stop background service
                    if (locationClient.pause()) {
                        locationClient.unbind(getApplicationContext());
                    } else {
                        locationClient.unbind(getApplicationContext());
                        locationClient.stop(getApplicationContext());
                    }

                    if ((pendingFlags |= 1) == 3) {

                        saveResult();
                        goToMainMenu();
                    }

                    break;
                }
                // Requested centering. It runs when auto-centering is on or "force" is set, sets
                // the self marker to the given point with accuracy 0, and zooms to level 16.
                // Forced requests leave the satellite icon unchanged.
                case 7: {

                    boolean requestedManually = aMessage.getBoolean("force", false);
                    if (autoCenter || requestedManually) {

                        if (selfSample == null) {

                            selfSample = new RideSample();
                            selfSample.point.latitude = aMessage.getDouble("latitude");
                            selfSample.point.longitude = aMessage.getDouble("longitude");
                            selfSample.accuracy = 0.0f;

                            //Add marker to map
                            MapOverlayController overlay = mapHelper.map;
                            if (overlay != null) overlay.addSelfMarker(this, selfSample);
                        } else {

                            selfSample.point.latitude = aMessage.getDouble("latitude");
                            selfSample.point.longitude = aMessage.getDouble("longitude");
                            selfSample.accuracy = 0.0f;

                            MapOverlayController overlay = mapHelper.map;
                            if (overlay != null && !overlay.updateSelfMarker(selfSample)) {
                                overlay = mapHelper.map;
                                if (overlay != null) overlay.addSelfMarker(this, selfSample);
                            }
                        }
                        mapHelper.setCenterAndZoom(aMessage.getDouble("latitude"), aMessage.getDouble("longitude"), 16.0);
                    }

                    if (!requestedManually) updateSatelliteState(2);
                    break;
                }
            }
        }
    }
}
