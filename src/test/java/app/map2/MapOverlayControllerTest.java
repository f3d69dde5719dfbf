/*
 * Checks the friend finder's map: a route to a followed friend, its distance and time labels, and
 * camera fitting around friends and the phone. The @Before step signs in a premium user through
 * the main menu and grants location. It binds the activity to a live FriendFinderService, answers
 * the friend list request with friend 77 and simulates a GPS location at 38.7, -9.14. positions
 * feeds friend coordinates as the server's position report, routeToFirstFriend selects the friend
 * and asks for a route, and assertInView checks points against the camera's visible region.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.CodecFixtures.packet;
import static testsupport.CodecFixtures.reply;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.service.bridge.FriendFinderClient;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.services.FriendFinderService;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testsupport.CodecFixtures;
import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class MapOverlayControllerTest {

    private final FakeServer server = new FakeServer();
    private FriendsFinder_Activity finder;
    /** Held as the system holds a running service: its handler keeps only a weak reference. */
    private FriendFinderService service;

    /**
     * The throws clause covers the FakeServer field initializer, which runs inside this
     * constructor.
     */
    public MapOverlayControllerTest() throws Exception {
    }

    /** Signed in, the friend finder open with its service, friend 77 "Ann" listed and a GPS fix at 38.7, -9.14. */
    @Before
    public void openFriendFinder() throws Exception {
        CodecFixtures.resetState();
        Robolectric.buildActivity(MainMenu_Activity.class).setup();
        server.expect(0);
        CodecFixtures.signInPremium(server);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FriendFinderClient.instance = null;
        service = Robolectric.buildService(FriendFinderService.class).create().get();
        // Makes bindService for FriendFinderService hand out this service's binder, so the
        // activity talks to the instance created just above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FriendFinderService.class),
                service.onBind(null));
        finder = Robolectric.buildActivity(FriendsFinder_Activity.class).setup().get();
        server.expect(22);
        // The friend list answer with one friend: id 77, a 5-byte email and the 3-byte name Ann;
        // the size 18 is one more than the 17 bytes put after the header.
        reply(server, packet(22, 18).put((byte) 0).put((byte) 0).put((byte) 1)
                .putInt(77).put((byte) 5).put("ann@x".getBytes()).put((byte) 3).put("Ann".getBytes()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.7);
        fix.setLongitude(-9.14);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The simulated location reaches the activity only after the main looper runs; the
        // assertion confirms the activity stored it.
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(38.7, finder.lastLocation.getLatitude(), 1e-5);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The server's position report: 18 bytes per friend. */
    private void positions(int[] ids, float[] latitudes) throws Exception {
        // One leading zero byte, then 18 bytes per friend: id, a zero int, latitude, longitude
        // -9.14, then the bytes 10 and 0. Every friend shares the phone's longitude, so each route
        // runs due north or south.
        ByteBuffer report = packet(75, 2 + 18 * ids.length).put((byte) 0);
        for (int i = 0; i < ids.length; i++) {
            report.putInt(ids[i]).putInt(0).putFloat(latitudes[i]).putFloat(-9.14f).put((byte) 10).put((byte) 0);
        }
        reply(server, report);
    }

    /** Taps the friend in the list twice (open the list, then pick) and asks for the route. */
    private void routeToFirstFriend() {
        // Lays the list out by hand before each lookup, because a view holder is only found for
        // rows that have been laid out.
        RecyclerView list = (RecyclerView) finder.friendsFragment.getView();
        for (int i = 0; i < 2; i++) {
            list.measure(480, 800);
            list.layout(0, 0, 480, 800);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            ShadowLooper.idleMainLooper();
        }
        finder.findViewById(R.id.route_Button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertInView(LatLngBounds visible, double latitude) {
        // Checks strictly inside on both axes; the longitude is fixed at -9.14, the one every
        // position here uses.
        assertTrue(latitude + " not in view", latitude > visible.getLatSouth() && latitude < visible.getLatNorth()
                && -9.14 > visible.getLonWest() && -9.14 < visible.getLonEast());
    }

    private String text(int id) {
        return ((TextView) finder.findViewById(id)).getText().toString();
    }

    @Test
    public void routeToAFollowedFriendShowsWalkingTimeAndDistance() throws Exception {
        positions(new int[]{77}, new float[]{38.7054f});
        routeToFirstFriend();

        MapOverlayController map = finder.mapViewHelper.map;
        assertNotNull(map.styleManager.getLayer("route-layer"));
        // 38.7054 minus 38.7 is 0.0054 degrees of latitude, about 600 m; this short route is shown
        // in metres, while the long one below is shown in km.
        assertEquals("600 m", text(R.id.routeDistance_TextView));
        // 600 m at 5 km/h
        assertEquals("0 h 7 min 12 s", text(R.id.routeDuration_TextView));
        assertEquals(View.VISIBLE, finder.findViewById(R.id.disableRoute_LinearLayout).getVisibility());

        // Removing the route must drop its map layer and hide the route panel again.
        finder.findViewById(R.id.removeRoute_Button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(map.styleManager.getLayer("route-layer"));
        assertEquals(View.GONE, finder.findViewById(R.id.disableRoute_LinearLayout).getVisibility());
    }

    @Test
    public void longDrivingRouteIsFittedAndShownInHoursAndKilometres() throws Exception {
        // 0.5 degrees north of the phone, about 55.6 km away.
        positions(new int[]{77}, new float[]{39.2f});
        // Checking the car button makes the route be timed at driving speed.
        finder.carButton.setChecked(true);
        routeToFirstFriend();

        // about 55.6 km at 50 km/h
        assertEquals("55.60 km", text(R.id.routeDistance_TextView));
        // 55.6 km at 50 km/h is 1.112 h, that is 4003 s: 1 h, 6 min and 43 s.
        assertEquals("1 h 6 min 43 s", text(R.id.routeDuration_TextView));
        // Both ends of the route must lie inside the camera's visible region once the route is
        // fitted.
        LatLngBounds visible = finder.mapViewHelper.map.mapController.getProjection().getVisibleRegion().latLngBounds;
        assertInView(visible, 38.7);
        assertInView(visible, 39.2);
    }

    @Test
    public void fitBoundsShowsEveryoneAndZoomsNoCloserThan16() throws Exception {
        positions(new int[]{77}, new float[]{38.71f});
        MapOverlayController map = finder.mapViewHelper.map;
        MapboxMap camera = map.mapController;

        // one friend alone: centred, at zoom 16 and not closer
        map.fitBounds(false);
        assertEquals(16.0, camera.getCameraPosition().zoom, 1e-9);
        assertEquals(38.71, camera.getCameraPosition().target.getLatitude(), 1e-4);

        // a second friend 20 km north, and the phone: all in view, zoomed out
        positions(new int[]{77, 78}, new float[]{38.71f, 38.9f});
        // fitBounds(true) also includes the phone at 38.7, which is why three latitudes are
        // checked.
        map.fitBounds(true);
        assertTrue(camera.getCameraPosition().zoom < 16.0);
        LatLngBounds visible = camera.getProjection().getVisibleRegion().latLngBounds;
        assertInView(visible, 38.9);
        assertInView(visible, 38.71);
        assertInView(visible, 38.7);
    }
}
