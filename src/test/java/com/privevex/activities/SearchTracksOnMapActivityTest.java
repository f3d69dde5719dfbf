/*
 * Walks the map track search from the tracks menu to the training screen against a FakeServer. The
 * map asks for location permission; once it is refused, it sends area request 62 with the bounds
 * on screen. The test answers with one track in the middle, and tap turns the map projection of a
 * place into touch events on the map view. Tapping the marker leads to detail request 63 and path
 * request 65. Tapping the popup then finishes the map with RESULT_OK and a Track, which the menu
 * turns into a TrainingMenuFragment argument.
 */
package com.privevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TracksFixtures.bytes;
import static testsupport.TracksFixtures.click;
import static testsupport.TracksFixtures.le;
import static testsupport.TracksFixtures.unsigned;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.feed.Track;
import app.map2.MapOverlayController;
import app.tier.state.TierStateManager;
import app.training.menu.TrainingMenuFragment;
import app.util.ServerClock;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.privevex.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.FakeServer;
import testsupport.TracksFixtures;

@RunWith(RobolectricTestRunner.class)
public class SearchTracksOnMapActivityTest {

    private final FakeServer server = new FakeServer();

    /**
     * The FakeServer field initializer throws a checked exception, so the constructor must declare
     * it.
     */
    public SearchTracksOnMapActivityTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        server.close();
        // Clears whatever TracksFixtures set up, such as the sign-in and saved tracks, so later
        // tests start without it.
        TracksFixtures.reset();
    }

    /** A finger tap on the map, dy pixels below where a place is drawn. */
    private static void tap(SearchTracksOnMap_Activity map, LatLng place, int dy) {
        // The activity's mapController.map is the overlay controller; its own mapController
        // supplies the projection from LatLng to screen pixels.
        MapOverlayController overlay = map.mapController.map;
        PointF at = overlay.mapController.getProjection().toScreenLocation(place);
        at.offset(0, dy);
        // The map view is the first child placed into the placeholder layout, and it is the view
        // that receives touches.
        View view = ((ViewGroup) map.findViewById(R.id.mapPlaceHolder_RelativeLayout)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // A down and an up at the same point 50 ms apart count as a tap, not a drag; the half
        // second of looper time afterwards runs any tap handling that is posted or delayed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tracksOfTheShownAreaAreMarkedAndAPickedOneIsTakenToTraining() throws Exception {
        TracksFixtures.signIn();
        // premium 5, so no banner takes the screen
        TierStateManager.getInstance().updateTier(21, 1, ServerClock.currentServerTime() + 86400, 0);
        MainMenu_Activity menu = TracksFixtures.openTracksMenu();
        // The button starts the map screen for a result; that same intent builds the map activity
        // and is passed back to receiveResult, so the menu can match the answer to its request.
        click(menu.findViewById(R.id.findOnMap_Button));
        Intent opened = shadowOf(menu).getNextStartedActivity();
        SearchTracksOnMap_Activity map = Robolectric.buildActivity(SearchTracksOnMap_Activity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();

        // the location is asked for; refused, the tracks of the area shown are asked for at once
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered directly as a denial, which makes the screen ask for
        // the tracks of the area on screen at once.
        map.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // 17 bytes = the id plus four little-endian floats at offsets 1, 5, 9 and 13, read as
        // south, west, north and east.
        ByteBuffer area = ByteBuffer.wrap(server.expect(62)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(17, area.capacity());
        float south = area.getFloat(1), west = area.getFloat(5), north = area.getFloat(9), east = area.getFloat(13);
        assertTrue(south < north && west < east);

        // one track in the middle of it: a marker; tapped, its details, then its path are asked for
        float lat = (south + north) / 2, lon = (west + east) / 2;
        // Reply 56: track id 12 in four little-endian bytes, then latitude and longitude as raw
        // float bits, at the centre of the requested bounds so the marker is sure to be on screen.
        server.reply(bytes(56, le(12, 4), le(Float.floatToIntBits(lat), 4), le(Float.floatToIntBits(lon), 4)));
        tap(map, new LatLng(lat, lon), 0);
        assertArrayEquals(bytes(63, le(12, 4)), unsigned(server.expect(63)));
        // Reply 57: distance 2224 in three bytes, then 100 and 50 in two bytes each, then 4 and
        // the name "Loop"; the id, name and distance asserted at the end come from here.
        server.reply(bytes(57, le(2224, 3), le(100, 2), le(50, 2), 4, "Loop"));
        assertArrayEquals(bytes(65, le(12, 4)), unsigned(server.expect(65)));
        server.reply(TracksFixtures.pathReply(TracksFixtures.encodedTrack()));
        assertEquals(View.VISIBLE, map.findViewById(R.id.altitude_LineChart).getVisibility());
        // The three entries come from the points of TracksFixtures.encodedTrack, decoded from the
        // path reply.
        assertEquals(3, map.altitudeChart.getData().getEntryCount());

        // tapping the track's popup returns it, and the tracks menu opens the training with it
        tap(map, map.mapController.map.popupLocation, map.mapController.map.popupRect.centerY());
        // The tap lands popupRect.centerY() pixels below the popup's anchor. It finishes the map
        // screen with RESULT_OK and an intent that carries the chosen track.
        assertTrue(map.isFinishing());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        shadowOf(menu).receiveResult(opened, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // The menu shows the training fragment in its placeholder, and the Track parcelable is
        // passed in as its "track" argument.
        TrainingMenuFragment training = (TrainingMenuFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        Track track = training.getArguments().getParcelable("track");
        assertEquals(12, track.id);
        assertEquals("Loop", track.name);
        assertEquals(2224, track.distance);
    }
}
