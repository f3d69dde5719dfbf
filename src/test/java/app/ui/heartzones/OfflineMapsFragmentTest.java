/*
 * Tests the list of saved offline map areas. store() downloads the area of a track through
 * RegionDownloader, as the search screen does, and idles the main looper so the download's
 * callbacks run. The test stores three areas, one of them cut short by a tile limit, then opens
 * the list. The screen asks for the month's tile use with request 83 and shows it against the
 * tier's allowance. Reading the list drops the unfinished area and shows the others with their
 * stats and tile counts. The info button opens a saved track with no server exchange.
 */
package app.ui.heartzones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TracksFixtures.bytes;
import static testsupport.TracksFixtures.click;
import static testsupport.TracksFixtures.le;
import static testsupport.TracksFixtures.row;
import static testsupport.TracksFixtures.text;
import static testsupport.TracksFixtures.unsigned;

import android.content.Intent;

import app.feed.OfflineItem;
import app.feed.Track;
import app.map2.LatLngPoint;
import app.map2.RegionDownloader;
import app.tier.state.TierStateManager;
import app.util.ServerClock;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.activities.TrackInfo_Activity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import testsupport.FakeServer;
import testsupport.CodecFixtures;
import testsupport.TracksFixtures;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsFragmentTest {

    private final FakeServer server = new FakeServer();

    public OfflineMapsFragmentTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        server.close();
        TracksFixtures.reset();
    }

    /** Downloads the area of a 2 km track, as the search screen's "Offline" does. */
    private static void store(long id, String name, boolean race) {
        Track track = new Track();
        track.id = id;
        track.name = name;
        track.isRace = race;
        // 2224 m matches the 0.02 degrees of latitude between the two points, at about 111.2 km
        // per degree.
        track.distance = 2224;
        track.ascent = 100;
        track.descent = 50;
        track.description = "PT";
        OfflineManager manager = OfflineManager.getInstance(RuntimeEnvironment.getApplication());
        // RegionDownloader is the callback of listOfflineRegions, so its work starts once the
        // stored regions are listed; the region is keyed by the track id as a string.
        manager.listOfflineRegions(new RegionDownloader(Long.toString(track.getId()), null,
                Arrays.asList(new LatLngPoint(38.70, -9.14), new LatLngPoint(38.72, -9.14)), 13, 17,
                RuntimeEnvironment.getApplication(), new OfflineItem(track), manager));
        for (int i = 0; i < 10; i++) {
            // Repeated idle passes give each posted step of the download a turn on the main
            // looper.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void savedAreasAreListedWithTheMonthsTileUseAndOpenTheirTrack() throws Exception {
        TracksFixtures.signIn();
        // premium 5 allows 4000 tiles a month
        TierStateManager.getInstance().updateTier(21, 1, ServerClock.currentServerTime() + 86400, 0);
        store(5, "Marathon", true);
        store(12, "Loop", false);
        // an area whose download stopped at the tile limit is dropped when the list is read
        OfflineManager.getInstance(RuntimeEnvironment.getApplication()).setOfflineMapboxTileCountLimit(1);
        store(13, "Broken", false);
        // The limit of 1 applies only from Broken on; all three areas are stored before the list
        // is read.
        assertEquals(3, CodecFixtures.storedRegions().length);

        MainMenu_Activity menu = TracksFixtures.openTracksMenu();
        click(menu.findViewById(R.id.offlineMaps_Button));
        assertArrayEquals(bytes(83, TracksFixtures.KEY), unsigned(server.expect(83)));
        // Reply 77 carries 1000 tiles in 2 little-endian bytes, and 1000 / 4000 gives the 25.0%
        // shown.
        server.reply(bytes(77, le(1000, 2)));
        assertEquals("1000 of 4000 map tiles used this month (25.0%)", text(menu.getWindow().getDecorView(), R.id.monthlyTilesCount_TextView));
        assertTrue(text(menu.getWindow().getDecorView(), R.id.tilesSize_TextView).matches("Storage used: \\d+.*"));
        // Opening the list deleted the area whose download stopped, leaving 2.
        assertEquals(2, CodecFixtures.storedRegions().length);

        assertEquals("Marathon", text(row(menu, 0), R.id.name_TextView));
        assertEquals("Loop", text(row(menu, 1), R.id.name_TextView));
        // 2224 m rounds to 2km.
        assertEquals("2km  ▲100m  ▼50m", text(row(menu, 0), R.id.stats_TextView));
        assertTrue(text(row(menu, 0), R.id.tilesCount_TextView).matches("Used tiles: [1-9]\\d*"));

        // info opens the saved track, a race under its own id
        click(row(menu, 0).findViewById(R.id.infoThisTrack));
        Intent info = shadowOf(menu).getNextStartedActivity();
        assertEquals(TrackInfo_Activity.class.getName(), info.getComponent().getClassName());
        // The race keeps its id 5 with no bit 31 added; isRace carries the race flag instead.
        assertEquals(5, info.getLongExtra("id", 0));
        assertTrue(info.getBooleanExtra("isRace", false));
        assertEquals("Marathon", info.getStringExtra("name"));
    }
}
