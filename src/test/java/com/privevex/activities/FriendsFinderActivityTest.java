/*
 * Tests the friend finder screen with a fake server, a bound FriendFinderService and simulated GPS
 * fixes. Opening asks for the list version with code 22, then sends 80 and, on the free tier, 89.
 * Picking invitees and closing the dialog sends 76 with their 4-byte ids, and a 71 reply turns
 * sharing on in both the activity and the service. While sharing, each fix goes out as a 79
 * request, and code-75 status replies feed positionRecords, the map markers, the list fragment and
 * following. Stopping sends 77, and the free seconds used are taken off TierState.slots.
 */
package com.privevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.FriendsFixtures.packet;
import static testsupport.FriendsFixtures.row;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.FriendEntry;
import app.ride.PositionRecord;
import app.tier.state.TierState;
import app.tracking.state.TrackingState;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.privevex.R;
import com.privevex.services.FriendFinderService;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.FriendsFixtures;

/**
 * The config has Robolectric instrument the classes of the activities package as well as the
 * platform ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.privevex.activities"})
public class FriendsFinderActivityTest {

    private final FakeServer server = new FakeServer();
    // The service instance the activity binds to, kept so tests can read its sharing flag
    // directly.
    private FriendFinderService service;
    private LocationManager locationManager;

    public FriendsFinderActivityTest() throws Exception {
    }

    @Before
    public void signIn() {
        FriendsFixtures.signIn();
        // 600 slots show as 00:10:00 below, so one slot is one second of free sharing.
        TierState.getInstance().slots = 600; // ten free minutes left
        Application app = RuntimeEnvironment.getApplication();
        // The fine-location permission is granted up front so the screen's permission check
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        service = Robolectric.buildService(FriendFinderService.class).create().get();
        // Binding to FriendFinderService from the activity returns this service's binder, so the
        // activity and the test share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FriendFinderService.class), service.onBind(new Intent()));
    }

    @After
    public void stopServer() {
        server.close();
        FriendsFixtures.signOut();
    }

    // Simulates a fix with 8 m accuracy and the current time, then idles so listeners run. The 8
    // shows up later as byte 22 of the position request.
    private void gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the finder with Ana (9) and Bea (7) as friends, answered from the cached list. */
    private FriendsFinder_Activity open() throws Exception {
        // The cached version equals the server's 5, so the candidate list comes from
        // TrackingState.
        TrackingState.friendListVersion = 5;
        TrackingState.friends.add(new FriendEntry(9, "ana@mail.pt", "Ana"));
        TrackingState.friends.add(new FriendEntry(7, "bea@mail.pt", "Bea"));
        FriendsFinder_Activity finder = Robolectric.buildActivity(FriendsFinder_Activity.class).setup().get();
        server.expect(22);
        server.reply(21, 5, 0, 0);
        return finder;
    }

    /** Opens the finder, picks Ana in the invite dialog and lets the server confirm the session. */
    private FriendsFinder_Activity share() throws Exception {
        FriendsFinder_Activity finder = open();
        gpsFix(38.7, -9.1);
        finder.findViewById(R.id.addFriends_LinearLayout).performClick();
        ShadowLooper.idleMainLooper();
        // Adds the first candidate. Cancelling the dialog commits the choice and sends the code-76
        // create request, which the 71 reply confirms.
        row(finder.friendsDialog.getDialog().findViewById(R.id.friends_RecyclerView), 0).findViewById(R.id.add_LinearLayout).performClick();
        finder.friendsDialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        server.expect(76);
        server.reply(71);
        return finder;
    }

    // Builds a code-75 status reply from the code, a 30 s interval and the flat record values.
    // Each record below uses six values: an id, a long 0, latitude, longitude and two further
    // numbers.
    private static int[] status(Object... records) {
        Object[] parts = new Object[records.length + 2];
        parts[0] = 75;
        parts[1] = 30; // server interval, s
        System.arraycopy(records, 0, parts, 2, records.length);
        return packet(parts);
    }

    @Test
    public void sharingStartsWithTheChosenFriends() throws Exception {
        FriendsFinder_Activity finder = open();
        // Code 80 goes out first as a bare 13-byte request.
        assertEquals(13, server.expect(80).length);
        server.expect(89); // free tier: ask for the remaining time
        gpsFix(38.7, -9.1);

        finder.findViewById(R.id.addFriends_LinearLayout).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView candidates = finder.friendsDialog.getDialog().findViewById(R.id.friends_RecyclerView);
        // Both cached friends are offered as candidates.
        assertEquals(2, candidates.getAdapter().getItemCount());
        row(candidates, 0).findViewById(R.id.add_LinearLayout).performClick();
        finder.friendsDialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();

        byte[] create = server.expect(76);
        // The create request is the 13 header bytes plus id 9 as four little-endian bytes, 17 in
        // all.
        assertArrayEquals(new byte[]{9, 0, 0, 0}, Arrays.copyOfRange(create, 13, 17));
        assertEquals(17, create.length);
        server.reply(71);
        assertTrue(finder.sharing);
        // The 71 reply sets the flag in the activity and, through the binder, in the bound
        // service.
        assertTrue(service.sharingEnabled);

        gpsFix(38.71, -9.11);
        byte[] position = server.expect(79);
        // The 24-byte position request carries the latitude as a little-endian float at bytes 14
        // to 17, exactly 38.71f, and the 8 m accuracy at byte 22.
        assertEquals(24, position.length);
        assertEquals(38.71f, java.nio.ByteBuffer.wrap(position, 14, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getFloat(), 0f);
        assertEquals(8, position[22]);
    }

    @Test
    public void inviteLimitNoChoiceAndUnansweredCreate() throws Exception {
        FriendsFinder_Activity finder = open();
        gpsFix(38.7, -9.1);
        // the free tier may invite one friend: the second add is refused
        finder.findViewById(R.id.addFriends_LinearLayout).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView candidates = finder.friendsDialog.getDialog().findViewById(R.id.friends_RecyclerView);
        row(candidates, 0).findViewById(R.id.add_LinearLayout).performClick();
        // After the first add the candidates drop from 2 to 1, so this second click on row 0
        // targets the remaining friend and is refused, leaving one selected entry.
        row(candidates, 0).findViewById(R.id.add_LinearLayout).performClick();
        assertEquals(1, finder.selectedEntries.size());
        assertEquals(1, finder.friendEntries.size());
        // the server never confirms: toast and the screen closes
        finder.friendsDialog.getDialog().cancel();
        server.expect(76);
        // With no reply to 76, 3 s of looper time reach the creation timeout, which toasts and
        // finishes the screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(finder.getString(R.string.friends_finder_creation_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(finder.isFinishing());

        // closing the picker without a change starts nothing
        FriendsFinder_Activity other = open();
        gpsFix(38.7, -9.1);
        other.findViewById(R.id.addFriends_LinearLayout).performClick();
        ShadowLooper.idleMainLooper();
        other.friendsDialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        // readyFlags stays at 5, the value a live fix gives, and creating stays false, because
        // cancelling with nobody picked sends no 76.
        assertEquals(5, other.readyFlags);
        assertFalse(other.creating);
    }

    @Test
    public void friendsAppearOnTheMapAndLeaveWhenStale() throws Exception {
        FriendsFinder_Activity finder = share();
        TextView noFriends = finder.findViewById(R.id.noFriends_TextView);
        // Ana has a fix; Bea (7) reports no position yet
        server.reply(status(9L, 0L, 38.72f, -9.12f, 12, 128, 7L, 0L, 0f, 0f, 0, 0));
        assertEquals(1, finder.positionRecords.size());
        assertEquals("Ana", finder.positionRecords.get(0).deviceId);
        assertEquals(38.72f, (float) finder.positionRecords.get(0).point.latitude, 0f);
        assertEquals(1, finder.markerOverlay.markers.size());
        assertEquals(View.GONE, noFriends.getVisibility());
        RecyclerView list = (RecyclerView) finder.friendsFragment.getView();
        assertEquals("Ana", ((TextView) row(list, 0).findViewById(R.id.name_TextView)).getText().toString());
        // Clicking the overlay view for id 9 starts following, which sets followedId to 9.
        finder.markerOverlay.markerViews.get(0).performClick(); // her off-screen arrow
        assertEquals(9, finder.followedId);

        server.reply(75, 30, 1, 2, 3); // not whole records: ignored
        assertEquals(1, finder.positionRecords.size());
        // An empty status drops every record and marker and shows the empty notice again.
        server.reply(status());
        assertEquals(0, finder.positionRecords.size());
        assertEquals(0, finder.markerOverlay.markers.size());
        assertEquals(View.VISIBLE, noFriends.getVisibility());

        // Ana leaves while Bea shares, then Cid (5) comes: each keeps a marker at her own place
        server.reply(status(9L, 0L, 38.72f, -9.12f, 12, 128, 7L, 0L, 38.69f, -9.09f, 12, 128));
        server.reply(status(7L, 0L, 38.68f, -9.09f, 12, 128));
        server.reply(status(7L, 0L, 38.67f, -9.09f, 12, 128, 5L, 0L, 38.75f, -9.08f, 12, 128));
        // The three replies shift which ids are present. For each remaining record, the source
        // named marker-<trackIndex>-source must still sit at that record's own latitude, to within
        // 1e-6.
        assertEquals(2, finder.positionRecords.size());
        for (PositionRecord record : finder.positionRecords) {
            GeoJsonSource marker = (GeoJsonSource) finder.mapViewHelper.map.styleManager.getSource("marker-" + record.trackIndex + "-source");
            assertEquals(record.point.latitude, ((Point) marker.querySourceFeatures(null).get(0).geometry()).latitude(), 1e-6);
        }
    }

    @Test
    public void followingAFriendAndRoutingToHer() throws Exception {
        FriendsFinder_Activity finder = share();
        server.reply(status(9L, 0L, 38.72f, -9.12f, 12, 128));
        View list = finder.findViewById(R.id.friendsList_LinearLayout);
        // The first click on the list layout opens the friends list together with its follow hint.
        list.performClick(); // opens the list
        assertEquals(View.VISIBLE, finder.findViewById(R.id.followFriend_TextView).getVisibility());
        // Tapping a row follows that friend, toasts the name and shows the route layout.
        row((RecyclerView) finder.friendsFragment.getView(), 0).performClick();
        assertEquals(finder.getString(R.string.friends_finder_following, "Ana"), ShadowToast.getTextOfLatestToast());
        assertEquals(9, finder.followedId);
        assertEquals(View.VISIBLE, finder.routeLayout.getVisibility());

        // Starting the route swaps the route layout for the remove-route layout and fills in the
        // distance and duration.
        finder.findViewById(R.id.route_Button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(finder.routeActive);
        assertEquals(View.VISIBLE, finder.disableRouteLayout.getVisibility());
        assertEquals(View.GONE, finder.routeLayout.getVisibility());
        // straight-line stand-in route of 2.82 km at walking speed
        assertEquals("2.82 km", finder.routeDistanceText.getText().toString());
        assertTrue(finder.routeDurationText.getText().toString().startsWith("0 h 33 min"));

        finder.findViewById(R.id.removeRoute_Button).performClick();
        assertFalse(finder.routeActive);
        assertEquals(View.GONE, finder.disableRouteLayout.getVisibility());
    }

    @Test
    public void compassButtonsCycleModesAndCentreOnMeShowsThePosition() throws Exception {
        FriendsFinder_Activity finder = open();
        // no compass sensors here: target mode falls back to north-up
        assertEquals(2, finder.mode);
        // Tapping north-up switches to mode 4 and shows the free-rotation button instead. Tapping
        // free rotation returns to mode 2.
        finder.rotateNorthLayout.performClick();
        assertEquals(4, finder.mode);
        assertEquals(View.VISIBLE, finder.rotateFreeLayout.getVisibility());
        assertEquals(View.GONE, finder.rotateNorthLayout.getVisibility());
        finder.rotateFreeLayout.performClick();
        assertEquals(2, finder.mode);
        assertEquals(View.VISIBLE, finder.rotateNorthText.getVisibility());
        // The north-up hint hides by itself within 9 s of looper time.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.GONE, finder.rotateNorthText.getVisibility());

        gpsFix(38.7, -9.1);
        finder.autoCenter = false;
        // With autoCenter cleared, the centre button turns it back on and toasts the current fix
        // to five decimals.
        finder.centerSelfLayout.performClick();
        assertTrue(finder.autoCenter);
        assertEquals("38.70000, -9.10000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeTimeCountsDownAndIsChargedWhenSharingStops() throws Exception {
        FriendsFinder_Activity finder = share();
        assertEquals(View.VISIBLE, finder.plafondLayout.getVisibility());
        assertEquals("00:10:00", finder.plafondTimeText.getText().toString());
        // After 125.5 s of looper time, 600 − 125 = 475 s remain, shown as 00:07:55, and the
        // free-time banner has hidden by then.
        ShadowLooper.idleMainLooper(125500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, finder.plafondLayout.getVisibility());
        assertEquals("00:07:55", finder.plafondTimeText.getText().toString());

        finder.onBackPressed();
        // Back sends the 13-byte stop request, but the screen waits for the 72 reply before
        // finishing.
        assertEquals(13, server.expect(77).length);
        assertFalse(finder.isFinishing());
        ShadowLooper.idleMainLooper(); // the service's stop message first
        server.reply(72);
        assertTrue(finder.isFinishing());
        // About 125.5 s were used, so slots end near 474.5, at or under 475 and above 470.
        assertTrue(TierState.getInstance().slots <= 475 && TierState.getInstance().slots > 470);

        // the notification's stop action does the same
        FriendsFinder_Activity again = share();
        // An intent with a message extra of 1 also sends 77, and here the screen is finishing
        // without any 72 reply.
        again.onNewIntent(new Intent(again, FriendsFinder_Activity.class).putExtra("message", 1));
        server.expect(77);
        assertTrue(again.isFinishing());
    }

    @Test
    public void gpsIndicatorFollowsTheServiceAndGpsOffAsksToTurnItOn() throws Exception {
        FriendsFinder_Activity finder = open();
        // With the GPS provider off the indicator shows state 0. Turning it on gives 1 and the
        // first fix gives 2, after which the image hides within 4 s.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, finder.satelliteImage.getVisibility());
        assertEquals(0, finder.satelliteState);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, finder.satelliteState);
        gpsFix(38.7, -9.1);
        assertEquals(2, finder.satelliteState);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.GONE, finder.satelliteImage.getVisibility());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, checkLocationPermission opens the GPS dialog, whose positive button starts
        // the system location settings.
        finder.checkLocationPermission();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) finder.gpsDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(finder).getNextStartedActivity().getAction());

        // location permission refused: the finder says it needs it
        finder.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // A denial for request code 1 toasts that location is needed and sets locationDenied.
        ShadowLooper.idleMainLooper();
        assertEquals(finder.getString(R.string.friends_finder_location_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(finder.locationDenied);
    }

    @Test
    public void changingTheInvitedWhileSharingSendsTheUpdate() throws Exception {
        FriendsFinder_Activity finder = share();
        server.reply(status(9L, 0L, 38.72f, -9.12f, 12, 128));
        Thread.sleep(600); // the button's click throttle
        finder.findViewById(R.id.addFriends_LinearLayout).performClick();
        ShadowLooper.idleMainLooper();
        // Removing the only invitee while sharing and closing the dialog sends an update rather
        // than a create.
        row(finder.friendsDialog.getDialog().findViewById(R.id.invited_RecyclerView), 0).findViewById(R.id.remove_LinearLayout).performClick();
        finder.friendsDialog.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(13, server.expect(78).length); // nobody invited any more
        server.reply(73);
        // After the 73 reply, 3 s pass without the screen closing, unlike an unconfirmed create,
        // and code 80 is still sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(finder.isFinishing());
        assertEquals(13, server.expect(80).length); // polling goes on
    }

    @Test
    public void followingEndsOnlyWhenTheFollowedFriendGoesStale() throws Exception {
        FriendsFinder_Activity finder = share();
        server.reply(status(9L, 0L, 38.72f, -9.12f, 12, 128, 7L, 0L, 38.69f, -9.09f, 12, 128));
        // Following is started directly on the first record, id 9.
        finder.startFollowing(finder.positionRecords.get(0));
        server.reply(status(9L, 0L, 38.72f, -9.12f, 12, 128)); // Bea stops sharing
        // Dropping the other friend from the status keeps the following and the route layout. Only
        // the empty status, which drops id 9, resets followedId to -1 and toasts.
        assertEquals(9, finder.followedId);
        assertEquals(View.VISIBLE, finder.routeLayout.getVisibility());
        server.reply(status());
        assertEquals(-1, finder.followedId);
        assertEquals(finder.getString(R.string.friends_finder_stopped_following, "Ana"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCachedPositionDoesNotCountAsTheFirstFix() throws Exception {
        Location cached = new Location(LocationManager.GPS_PROVIDER);
        cached.setLatitude(41.1);
        cached.setLongitude(-8.6);
        // A last known location exists before the screen opens, so userLocation starts there with
        // readyFlags at 1. Only a live fix raises it to 5.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
        FriendsFinder_Activity finder = open();
        assertEquals(41.1, finder.userLocation.latitude, 1e-4);
        assertEquals(1, finder.readyFlags);
        gpsFix(38.7, -9.1);
        assertEquals(5, finder.readyFlags);
    }
}
