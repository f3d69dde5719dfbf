/*
 * Runs Tracking_Activity under Robolectric with a real LocationBroadcastService, a FakeServer, and
 * simulated GPS and Bluetooth, for each "userType" value used: 1 for a race spectator, 2 for a
 * race athlete, 3 for a private-event spectator and 4 for training. Requests are read with
 * server.expect, and replies are built by zipped for compressed lists and positions or by plain
 * otherwise. fix and run feed GPS positions through the shadow LocationManager, and the heart-rate
 * tests replay GATT callbacks. device prepares the phone and the service before each test, and
 * reset clears every singleton and the database afterwards, so the tests do not depend on their
 * order.
 */
package com.privevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.bluetooth.notify.BluetoothSensorManager;
import app.cache.CacheDatabase;
import app.feed.PrivateEvent;
import app.feed.RaceInfo;
import app.model.records.BinaryRecord;
import app.service.bridge.LocationBroadcastClient;
import app.tier.state.SessionKeyHolder;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.privevex.R;
import com.privevex.services.LocationBroadcastService;
import model.parcel.SegmentData;
import observers.BundleNotifier;
import settings.PreferenceStore;
import testsupport.CodecFixtures;
import testsupport.FakeServer;
import tracking.EncodedTrack;

@RunWith(RobolectricTestRunner.class)
public class TrackingActivityTest {

    /**
     * The athlete's 8-byte token; it appears at bytes 1 to 8 of position packet 40 and of stop
     * request 4.
     */
    private static final byte[] ATHLETE_TOKEN = {1, 2, 3, 4, 5, 6, 7, 8};
    // account token: its first four bytes are the user id 500
    private static final byte[] USER_TOKEN = {(byte) 0xF4, 1, 0, 0, 9, 9, 9, 9, 9, 9, 9, 9};

    /**
     * Gives cacheRoute a fresh file for its GPX each test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The FakeServer field initializer throws a checked exception, which is why the constructor
     * declares it.
     */
    private final FakeServer server = new FakeServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Built in device, and its binder is what the activity gets when it binds; tests read its
     * distance, stored samples and notifications directly.
     */
    private LocationBroadcastService service;
    /**
     * Base wall-clock time that fix adds its seconds to, captured once when the test instance is
     * created.
     */
    private final long start = System.currentTimeMillis();

    public TrackingActivityTest() throws Exception {
    }

    @Before
    public void device() {
        TierState.instance = null; // another class's signed-in account would hide the free banner
        // A sticky battery broadcast, so any lookup of the battery level gets 80 out of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        // the tracking service runs for real; Robolectric hands its binder to whoever binds it
        service = Robolectric.buildService(LocationBroadcastService.class).create().get();
        // Robolectric does not start services on bindService; registering the binder here makes
        // the activity's bind connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationBroadcastService.class), service.onBind(null));
        // Location is granted up front; the centre-on-me and GPS-off tests switch the provider
        // instead.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void reset() {
        server.close();
        LocationBroadcastClient.instance = null;
        BundleNotifier.instance = null;
        TierState.instance = null;
        SessionKeyHolder.instance = null;
        BluetoothSensorManager.instance = null;
        // The sensor address lives in a static field as well as the preferences, so it is cleared
        // here, or the next test would try to connect to a sensor.
        PreferenceStore.heartRateSensorAddress = "";
        // Closing and nulling the database lets getDatabase create a new one for the next test,
        // without the cached route or tracks.
        if (CacheDatabase.database != null) {
            CacheDatabase.database.close();
            CacheDatabase.database = null;
        }
    }

    private static RaceInfo race() {
        RaceInfo race = new RaceInfo();
        // 0x0102 is sent lowest byte first, which is why race requests 28 and 39 are asserted as
        // {id, 2, 1}.
        race.id = 0x0102;
        race.name = "Night run";
        // The start is the current epoch second, so the race counts as current and the GPX file
        // name is built from this minute.
        race.date = System.currentTimeMillis() / 1000;
        race.distance = 10000;
        return race;
    }

    private static Intent athleteOf(RaceInfo race) {
        // userType 2 is the athlete. The token is echoed in the athlete's packets, and the whole
        // intent is carried into the recording notification's reopen intent.
        return new Intent().putExtra("userType", 2).putExtra("race", race).putExtra("athleteToken", ATHLETE_TOKEN)
                .putExtra("athleteNumber", "12").putExtra("athleteCode", "ab");
    }

    private static Tracking_Activity open(Intent intent) {
        return Robolectric.buildActivity(Tracking_Activity.class, intent).setup().get();
    }

    /** A heart-rate sensor saved in the preferences, on a BLE phone with Bluetooth on or off. */
    private void pairSensor(boolean bluetoothOn) {
        // The address is set both in the static field and in the "preferences" file, so whichever
        // one the code reads finds the same sensor.
        PreferenceStore.heartRateSensorAddress = "00:11:22:33:44:55";
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("heartRateSensorAddress", "00:11:22:33:44:55").commit();
        // Without the BLE feature the phone would report no heart-rate support, and the on/off
        // flag decides whether the activity connects at once or asks to turn Bluetooth on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    private static BluetoothDevice sensor() {
        // Robolectric returns the same device for the same address, so its shadow lists the GATT
        // connections the activity opened.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** A reply [id][head][uncompressed size u24][zlib of plain], as the server sends lists and positions. */
    private static int[] zipped(int id, int head, ByteBuffer plain) {
        // plain.position() is taken as the length, so the buffer is passed still in write mode,
        // without flip.
        byte[] bytes = Arrays.copyOf(plain.array(), plain.position());
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        // 64 spare bytes cover zlib's overhead on these small inputs; deflate is called only once,
        // so longer output than this buffer would be cut off.
        byte[] out = new byte[bytes.length + 64];
        int n = deflater.deflate(out);
        // The uncompressed size goes out as three bytes, lowest first: 13 bytes become 13, 0, 0.
        int[] reply = {id, head, bytes.length & 0xFF, (bytes.length >> 8) & 0xFF, bytes.length >> 16};
        reply = Arrays.copyOf(reply, 5 + n);
        // out holds signed bytes; masking with 0xFF turns them into the 0 to 255 values
        // FakeServer.reply takes.
        for (int i = 0; i < n; i++) reply[5 + i] = out[i] & 0xFF;
        return reply;
    }

    private static int[] plain(int id, int head, ByteBuffer body) {
        // Like zipped but without the size field or compression: [id][head] followed by the body
        // bytes up to the buffer's position.
        int[] reply = new int[2 + body.position()];
        reply[0] = id;
        reply[1] = head;
        for (int i = 0; i < body.position(); i++) reply[2 + i] = body.get(i) & 0xFF;
        return reply;
    }

    private static ByteBuffer buffer() {
        // 256 bytes is enough for these replies; anything longer would throw
        // BufferOverflowException while it is being built.
        return ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Race athletes 7 "Ann" and 9 "Bob Ray"; a position for Ann only, half way along the route. */
    private Tracking_Activity spectateRaceWithAnnOnTheMap() throws Exception {
        Tracking_Activity activity = open(new Intent().putExtra("userType", 1).putExtra("race", race()));
        // Opening as a spectator (userType 1) asks for the athlete list with request 28 and the
        // race id.
        assertArrayEquals(new byte[]{28, 2, 1}, server.expect(28));
        ByteBuffer profiles = buffer();
        // Each athlete is a 2-byte id, a length-prefixed name, and then a byte: 0 for the first, 1
        // for the second followed by a further length-prefixed name, which the list shows as "Bob
        // - Ray".
        profiles.putShort((short) 7).put((byte) 3).put("Ann".getBytes()).put((byte) 0);
        profiles.putShort((short) 9).put((byte) 3).put("Bob".getBytes()).put((byte) 1).put((byte) 3).put("Ray".getBytes());
        server.reply(zipped(27, 5, profiles));
        // Only after the list arrives are positions asked for with request 39.
        assertArrayEquals(new byte[]{39, 2, 1}, server.expect(39));
        ByteBuffer fixes = buffer();
        // One entry per athlete with a position: 2-byte id, a 4-byte value 1000, then latitude and
        // longitude as floats; 45.51 is half way between the route ends at 45.50 and 45.52.
        fixes.putShort((short) 7).putInt(1000).putFloat(45.51f).putFloat(9.25f);
        server.reply(zipped(37, 10, fixes));
        return activity;
    }

    /** The race's route, 45.50 to 45.52 north, as an earlier download left it in the cache. */
    private void cacheRoute() throws Exception {
        File gpx = folder.newFile();
        // Three points due north with heights 100, 150 and 120 m, which give the three chart
        // entries the tests expect.
        Files.write(gpx.toPath(), ("<gpx><trk><trkseg><trkpt lat=\"45.50\" lon=\"9.25\"><ele>100</ele></trkpt>"
                + "<trkpt lat=\"45.51\" lon=\"9.25\"><ele>150</ele></trkpt><trkpt lat=\"45.52\" lon=\"9.25\"><ele>120</ele></trkpt>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        EncodedTrack route = new EncodedTrack();
        assertTrue(route.loadFromUri(app, Uri.fromFile(gpx)));
        // The route is stored in trackDao under the race's id, where the screen looks up a race's
        // line.
        CacheDatabase.getDatabase(app).trackDao().insert(new BinaryRecord(race().id, route.encode(), System.currentTimeMillis()));
    }

    private static RecyclerView athleteRows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.athletes_RecyclerView);
        // Raw ints passed to measure carry no mode bits, so 1000 is an UNSPECIFIED spec; the
        // layout pass that follows makes the RecyclerView bind rows, and without it getChildAt
        // would return null.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private static String row(RecyclerView list, int i) {
        // Takes the i-th view currently laid out, so it matches the adapter position only while
        // every row fits in the 1000 px area.
        return ((TextView) list.getChildAt(i).findViewById(R.id.name_TextView)).getText().toString();
    }

    /** A GPS fix the given number of seconds into the ride; the provider passes on fixes a full interval apart. */
    private void fix(double latitude, int second) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(9.25);
        fix.setAccuracy(5);
        fix.setSpeed(4);
        fix.setAltitude(200);
        // Wall time and elapsed time both advance by the same number of seconds, so the service
        // sees the fixes as second seconds apart.
        fix.setTime(start + second * 1000L);
        fix.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(second));
        // The shadow LocationManager hands the fix to the registered listeners, and the idle then
        // runs whatever they posted to the main thread.
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** Four fixes of warm-up, then moving fixes 20 s apart. */
    private void run(int fixes) {
        // Runs the pending setup work before the first fix is sent.
        ShadowLooper.idleMainLooper();
        // Fix i lies 0.001° (about 111 m) north of the previous one and 20 s later, so run(5) ends
        // at 45.504 at 80 s.
        for (int i = 0; i < fixes; i++) fix(45.5 + i * 0.001, i * 20);
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Running the looper delivers the button's effects, such as dismissing the dialog and
        // starting what the click triggers.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void raceSpectatorSeesTheAthletesInTheListAndOnTheMap() throws Exception {
        Tracking_Activity activity = spectateRaceWithAnnOnTheMap();
        RecyclerView list = athleteRows(activity);
        // Both athletes are listed, even though only the first one has a position.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ann", row(list, 0));
        assertEquals("Bob - Ray", row(list, 1));
        ((TextView) activity.findViewById(R.id.search_EditText)).setText("RAY");
        // The filter ignores case: "RAY" keeps only the athlete whose second name is Ray.
        // athleteRows is called again so the filtered rows are laid out.
        assertEquals(1, athleteRows(activity).getAdapter().getItemCount());
        assertEquals("Bob - Ray", row(list, 0));
        // Only the athlete with a position gets a map marker, and it sits at the reported 45.51,
        // 9.25.
        assertEquals(1, activity.mapHelper.map.markerPoints.size());
        assertEquals(45.51, activity.mapHelper.map.markerPoints.get(0).getLatitude(), 1e-5);
        assertEquals(9.25, activity.mapHelper.map.markerPoints.get(0).getLongitude(), 1e-6);
        // a free account gets the banner
        android.view.ViewGroup banner = activity.findViewById(R.id.adPlaceHolder);
        // device dropped the tier state, so the account is free and the banner with its AdView is
        // shown.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void privateEventSpectatorSeesTheOthersButNotHimselfOnTheMap() throws Exception {
        TierStateManager.getInstance().setPayload(USER_TOKEN);
        // Sets the checksum to 500, the same user id carried in USER_TOKEN.
        TierState.getInstance().checksum = 500;
        PrivateEvent event = new PrivateEvent(77, 3, "Walk", System.currentTimeMillis() / 1000, "code");
        Tracking_Activity activity = open(new Intent().putExtra("userType", 3).putExtra("privateEvent", event));
        // Request 37 is 19 bytes: the id, the 12-byte account token, then event id 77 in four
        // little-endian bytes and 3 in two.
        byte[] request = server.expect(37);
        assertEquals(19, request.length);
        assertArrayEquals(USER_TOKEN, Arrays.copyOfRange(request, 1, 13));
        assertArrayEquals(new byte[]{77, 0, 0, 0, 3, 0}, Arrays.copyOfRange(request, 13, 19));

        // checksum, then [id][name] for the user himself (500) and for Eve (600)
        ByteBuffer names = buffer();
        names.putInt(500).put((byte) 3).put("Own".getBytes()).putInt(600).put((byte) 3).put("Eve".getBytes());
        // Both names are listed, the user's own entry included, with the other person second.
        server.reply(plain(36, 1, names));
        RecyclerView list = athleteRows(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Eve", row(list, 1));

        byte[] poll = server.expect(45);
        // Poll 45 repeats bytes 1 to 18 of request 37: the same token and event fields.
        assertArrayEquals(Arrays.copyOfRange(request, 1, 19), Arrays.copyOfRange(poll, 1, 19));
        ByteBuffer fixes = buffer();
        fixes.putInt(600).putInt(1000).putFloat(45.5f).putFloat(9.25f);
        // The second entry has the user's own id 500 and is placed a degree away.
        fixes.putInt(500).putInt(1000).putFloat(46.5f).putFloat(9.5f);
        server.reply(plain(42, 10, fixes));
        // Only the other person is drawn: the entry carrying the user's own id is left off the
        // map.
        assertEquals(1, activity.mapHelper.map.markerPoints.size());
        assertEquals(45.5, activity.mapHelper.map.markerPoints.get(0).getLatitude(), 1e-6);
    }

    @Test
    public void athleteRecordsHisRaceAndStopsIt() throws Exception {
        RaceInfo race = race();
        // Opening as an athlete also sends request 28 for the race's athlete list; the test reads
        // it and gives no answer.
        Tracking_Activity activity = open(athleteOf(race));
        server.expect(28);
        // Five fixes: the warm-up, then 45.504, which is the first one the service sends.
        run(5);

        // the service sends each fix after warm-up: token, time since 90 min before the start, position
        byte[] packet = server.expect(40);
        // 33 bytes per position packet; the fields read below are at offsets 13 and 23 in
        // little-endian order.
        assertEquals(33, packet.length);
        assertArrayEquals(ATHLETE_TOKEN, Arrays.copyOfRange(packet, 1, 9));
        ByteBuffer fields = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        // Latitude of the fifth fix, 45.5 + 4 × 0.001.
        assertEquals(45.504f, fields.getFloat(13), 1e-6);
        // 111 m from the fix that ended warm-up, scaled by 0.0808 ln(d) + 0.8311, then blended
        // 60/40 with 20 s at 4 m/s
        assertEquals(112, fields.getInt(23) & 0xFFFFFF);
        // Once the athlete's own data arrives, their panel and latitude text are shown.
        assertEquals(View.VISIBLE, activity.selfDataLayout.getVisibility());
        assertTrue(activity.latitudeText.getText().toString().contains("45.504"));
        // signing in meanwhile restarts the recording's notification, not the service
        CodecFixtures.signInPremium(server);
        // A new fix after the sign-in rebuilds the notification text from the service's current
        // distance.
        fix(45.505, 100);
        // the notification gives the share of the 10 km race in percent
        assertEquals(String.format("%.0f m (%.1f%%)", service.distance, service.distance / 100), service.distanceText());

        // back closes the athlete list, then asks whether to stop
        activity.onBackPressed();
        // Idling after each back press lets the list fragment close and the stop dialog be added.
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The stop dialog is found by its tag, then confirmed.
        DialogFragment stop = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StopDialogFragment");
        click(stop, AlertDialog.BUTTON_POSITIVE);
        // Stop request 4 is 9 bytes: the id followed by the athlete token.
        assertArrayEquals(new byte[]{4, 1, 2, 3, 4, 5, 6, 7, 8}, server.expect(4));
        // Reply 2 confirms the stop, and only then does the screen finish.
        server.reply(2);

        assertTrue(activity.isFinishing());
        // After the confirmed stop the service has called stopSelf, as well as the activity
        // finishing.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(race.id, result.getIntExtra("eventId", 0));
        // The recording comes back as SegmentData entries, two for this run, together with the
        // race id as "eventId".
        ArrayList<SegmentData> entries = result.getParcelableArrayListExtra("performanceEntries");
        assertEquals(2, entries.size());
        // the GPX file is named after the race's own start
        String start = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date(race.date * 1000L));
        // The local start shadows the field of the same name here; it is the race date formatted
        // in the default time zone, and the file is looked for under the public Documents
        // directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "trackapp_" + start + "_Night run.gpx").exists());
    }

    @Test
    public void stopUnconfirmedByTheServerOffersRetryOrLeave() throws Exception {
        Tracking_Activity activity = open(athleteOf(race()));
        server.expect(28);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        click((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StopDialogFragment"), AlertDialog.BUTTON_POSITIVE);
        // With no reply, the stop is sent five times in all, and the failure popup is not shown
        // yet.
        for (int i = 0; i < 5; i++) server.expect(4);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment"));
        // Two seconds of looper time after the last try bring up the popup offering retry or
        // leave; the screen stays open until the user chooses.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // five tries, then retry or leave
        DialogFragment failed = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment");
        assertNotNull(failed);
        assertFalse(activity.isFinishing());
        // Retry sends request 4 again, and reply 2 then closes the screen.
        click(failed, AlertDialog.BUTTON_POSITIVE);
        server.expect(4);
        server.reply(2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRecordingNotificationReopensTheScreenOrAsksToStop() throws Exception {
        ActivityController<Tracking_Activity> controller = Robolectric.buildActivity(Tracking_Activity.class, athleteOf(race())).setup();
        server.expect(28);
        ShadowLooper.idleMainLooper();
        // Reading the foreground notification from the service shows that recording started as
        // soon as the screen opened.
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content intent rebuilds the same athlete session: userType 2, the token and the
        // race.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Tracking_Activity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(2, reopen.getIntExtra("userType", 0));
        assertArrayEquals(ATHLETE_TOKEN, reopen.getByteArrayExtra("athleteToken"));
        assertEquals(race().id, ((RaceInfo) reopen.getParcelableExtra("race")).id);

        assertEquals("Stop", notification.actions[0].title.toString());
        // The intent behind the notification's Stop action is delivered to the running activity
        // through newIntent, and it opens the stop dialog instead of stopping at once.
        controller.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("StopDialogFragment"));
    }

    @Test
    @Config(instrumentedPackages = {"com.privevex.activities"})
    public void freeTrainingSendsUserFixesAndSpendsTheFreeTime() throws Exception {
        TierStateManager.getInstance().setPayload(USER_TOKEN);
        TierState.getInstance().checksum = 500;
        // 3600 s of free time to spend; worked figure: ten minutes take 600 s, leaving at most
        // 3000.
        TierState.getInstance().slots = 3600;
        PrivateEvent event = new PrivateEvent(500, 3, "Training", System.currentTimeMillis() / 1000, "code");
        ActivityController<Tracking_Activity> controller = Robolectric.buildActivity(Tracking_Activity.class,
                new Intent().putExtra("userType", 4).putExtra("privateEvent", event)).setup();
        server.expect(37);
        run(5);
        byte[] packet = server.expect(46);
        // Training packet 46 is 43 bytes: the 19-byte header of id, token and event fields, plus
        // 24 bytes of sample.
        assertEquals(43, packet.length);
        assertArrayEquals(USER_TOKEN, Arrays.copyOfRange(packet, 1, 13));
        assertArrayEquals(new byte[]{(byte) 0xF4, 1, 0, 0, 3, 0}, Arrays.copyOfRange(packet, 13, 19));

        // ten minutes of training are taken from the free time when the screen goes
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        // Ten minutes of looper time, then the screen is torn down; the free time is charged when
        // it goes, and the looper only follows the time reads of the activity package.
        controller.pause().stop().destroy();
        int left = TierState.getInstance().slots;
        // Worked range: 3600 − 600 = 3000 at most, and above 2950, which allows under 50 s more
        // for the time spent in setup.
        assertTrue("left " + left, left <= 3000 && left > 2950);
    }

    @Test
    public void routeAndAltitudeProfileComeFromTheCache() throws Exception {
        cacheRoute();
        Tracking_Activity activity = open(new Intent().putExtra("userType", 1).putExtra("race", race()));
        ShadowLooper.idleMainLooper();
        // The route's line comes from the database, with no server request needed for it.
        assertNotNull(activity.mapHelper.map.styleManager.getSource("track-source"));
        assertFalse(activity.altitudeProfile.isHidden());
        // The profile gets one entry per cached route point, three here.
        assertEquals(3, activity.altitudeProfile.chart.getData().getEntryCount());

        // the arrows fold the profile away and back
        activity.altitudeDownImage.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.altitudeProfile.isHidden());
        assertEquals(View.VISIBLE, activity.altitudeUpImage.getVisibility());
        activity.altitudeUpImage.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.altitudeProfile.isHidden());
    }

    @Test
    public void spectatorFollowsAnActiveAthleteUntilHeMovesTheMap() throws Exception {
        cacheRoute();
        Tracking_Activity activity = spectateRaceWithAnnOnTheMap();
        RecyclerView list = athleteRows(activity);

        // Bob has no position yet
        list.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.athletelistfragment_athlete_not_active), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.athleteInfo.isHidden());

        // Tapping the athlete who has a position starts following: the info panel replaces the
        // list and the camera centres on 45.51.
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("You are following Ann", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.athleteInfo.isHidden());
        assertTrue(activity.athleteList.isHidden());
        CameraPosition camera = activity.mapHelper.map.mapController.getCameraPosition();
        assertEquals(45.51, camera.target.getLatitude(), 1e-4);
        // Worked figure: 45.51 is 0.01° into a route of 0.02°, so the distance text ends with
        // 50.0%.
        assertTrue(activity.athleteInfo.distanceText.getText().toString(), activity.athleteInfo.distanceText.getText().toString().endsWith("(50.0%)"));

        // a drag on the map ends following
        View map = activity.mapHelper.map.mapView;
        long t = SystemClock.uptimeMillis();
        // A 100 px drag to the left, not a tap, is what ends following.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 300, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.following);
        assertEquals("You are no longer following Ann", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void centreOnMeShowsTheOwnPositionOrAsksForGps() throws Exception {
        Tracking_Activity activity = open(new Intent().putExtra("userType", 1).putExtra("race", race()));
        server.expect(28);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.4);
        here.setLongitude(8.9);
        // Last known GPS fix that the centre button moves the camera to.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        View centre = activity.findViewById(R.id.centerSelf_ImageView);
        centre.performClick();
        ShadowLooper.idleMainLooper();
        CameraPosition camera = activity.mapHelper.map.mapController.getCameraPosition();
        assertEquals(44.4, camera.target.getLatitude(), 1e-6);
        assertEquals(8.9, camera.target.getLongitude(), 1e-6);
        // The camera goes to the last known position at zoom 16.
        assertEquals(16.0, camera.zoom, 1e-6);

        // With the GPS provider turned off, the same button only shows a toast.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        centre.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.service_cant_go_to_me_gps_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairedHeartRateSensorShowsTheBeatsUntilItIsLost() throws Exception {
        pairSensor(true);
        Tracking_Activity activity = open(athleteOf(race()));

        // the saved sensor is connected on resume; its GATT answers are played here
        BluetoothGatt gatt = shadowOf(sensor()).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BluetoothSensorManager.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The service, measurement characteristic and config descriptor use the UUIDs
        // BluetoothSensorManager looks for, so discovery finds them and enables notifications.
        BluetoothGattCharacteristic beats = new BluetoothGattCharacteristic(BluetoothSensorManager.HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        beats.addDescriptor(new BluetoothGattDescriptor(BluetoothSensorManager.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(beats);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(beats);
        // State 2 is BluetoothProfile.STATE_CONNECTED; discovery is reported next, as a real
        // connection would do.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 2);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.heartRateLayout.getVisibility());

        // A flags byte of 0 means the rate is a single unsigned byte, so 72 is read as 72 beats
        // per minute.
        beats.setValue(new byte[]{0, 72});
        callback.onCharacteristicChanged(gatt, beats);
        ShadowLooper.idleMainLooper();
        assertEquals("72", activity.heartRateText.getText().toString());

        // State 0 is STATE_DISCONNECTED: the heart-rate panel is hidden and a toast says the
        // sensor was lost.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.heartRateLayout.getVisibility());
        assertEquals(app.getString(R.string.heart_rate_sensor_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsOffWhenRecordingStartsAsksToTurnItOnOrLeave() throws Exception {
        // The GPS provider is turned off before the screen opens.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Tracking_Activity activity = open(athleteOf(race()));
        server.expect(28);
        ShadowLooper.idleMainLooper();
        DialogFragment gpsOff = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GenericBinaryDialog");
        assertNotNull(gpsOff);
        // No foreground notification means recording never started while GPS was off.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The negative button chooses to leave, which finishes the screen.
        click(gpsOff, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = {"app.util"})
    public void trainingResendsTheSamplesTheServerHasNotAcknowledged() throws Exception {
        TierStateManager.getInstance().setPayload(USER_TOKEN);
        TierState.getInstance().checksum = 500;
        PrivateEvent event = new PrivateEvent(500, 3, "Training", System.currentTimeMillis() / 1000, "code");
        // Opens a training session as the user (userType 4).
        open(new Intent().putExtra("userType", 4).putExtra("privateEvent", event));
        server.expect(37);
        ShadowLooper.idleMainLooper();
        // warm-up, then three samples 20 s apart by the server's clock
        for (int i = 0; i < 7; i++) {
            // Each fix is followed by 20 s of looper time, so the service's time, read through
            // app.util, moves on with the fixes.
            fix(45.5 + i * 0.001, i * 20);
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        }
        // Seven fixes minus the four of warm-up leave three stored samples.
        assertEquals(3, service.storedTimestamps.size());
        long first = service.storedTimestamps.get(0);
        // The second sample came from fix 5, at latitude 45.505.
        long second = service.storedTimestamps.get(1);

        // the first is acknowledged: the other two go again
        server.reply(45, 1, (int) first & 0xFF, (int) (first >> 8) & 0xFF, (int) (first >> 16) & 0xFF, (int) (first >> 24) & 0xFF);
        byte[] backlog = server.expect(49);
        // Backlog 49 has the same 19-byte header as packet 46, followed by 20 bytes per sample not
        // yet acknowledged: 19 + 40 = 59.
        assertEquals(19 + 2 * 20, backlog.length);
        assertArrayEquals(USER_TOKEN, Arrays.copyOfRange(backlog, 1, 13));
        assertArrayEquals(new byte[]{(byte) 0xF4, 1, 0, 0, 3, 0}, Arrays.copyOfRange(backlog, 13, 19));
        ByteBuffer entries = ByteBuffer.wrap(backlog).order(ByteOrder.LITTLE_ENDIAN);
        // The first entry starts with its unsigned 32-bit timestamp, then the latitude at offset
        // +4.
        assertEquals(second, entries.getInt(19) & 0xFFFFFFFFL);
        assertEquals(45.505f, entries.getFloat(23), 1e-6);

        // 254: the server lost track, everything is sent
        server.reply(45, 254);
        // After 254, all three stored samples go out: 19 + 60 = 79 bytes.
        assertEquals(19 + 3 * 20, server.expect(49).length);
    }

    @Test
    public void heartRateSensorWithBluetoothOffAsksToTurnItOn() throws Exception {
        pairSensor(false);
        Tracking_Activity activity = open(athleteOf(race()));
        // With Bluetooth off the activity asks for it to be turned on with startActivityForResult.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the battery-optimisation prompt may come first
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.getAction())) enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // the user turns Bluetooth on: the saved sensor is called
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Feeding RESULT_OK back with Bluetooth now enabled makes the activity connect to the
        // saved sensor, opening one GATT connection.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(sensor()).getBluetoothGatts().size());
    }
}
