/*
 * Checks offline map regions for tracks. Choosing a track's offline download stores a Mapbox
 * region, reports its tile count to the server and obeys a monthly tile quota, and the offline
 * maps screen can delete a stored region. The @Before step clears the OfflineManager singleton by
 * reflection, opens the main menu and signs in a premium user. chooseOffline walks through the
 * search, the download tap and the path answer up to the offline choice. answerUsedTiles then
 * answers the quota request, and completedTiles reads a region's status back through the callback
 * API.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static testsupport.CodecFixtures.packet;
import static testsupport.CodecFixtures.reply;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.device.packet.TransferSession;
import app.feed.OfflineItem;
import app.feed.Track;
import app.tracks.menu.TracksSearchFragment;
import app.ui.heartzones.OfflineMapsFragment;
import tracking.EncodedTrack;
import tracking.TrackPoint;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.CodecFixtures;
import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineRegionFlowTest {

    private final FakeServer server = new FakeServer();
    private MainMenu_Activity menu;

    /**
     * The throws clause covers the FakeServer field initializer, which runs inside this
     * constructor.
     */
    public OfflineRegionFlowTest() throws Exception {
    }

    @Before
    public void signIn() throws Exception {
        CodecFixtures.resetState();
        // the offline manager keeps the context of the test that made it
        Field instance = OfflineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance call builds a manager for this test's
        // menu.
        instance.set(null, null);
        menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        server.expect(0);
        CodecFixtures.signInPremium(server);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Clicks each id in turn, idling between taps so each fragment change completes, and returns
     * whatever fragment sits in the placeholder at the end.
     */
    private Fragment open(int... buttons) {
        for (int button : buttons) {
            menu.findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        return menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    /**
     * Measures and lays out the list by hand, since a view holder is only found for a row that has
     * been laid out.
     */
    private static RecyclerView.ViewHolder row(Fragment fragment, int position) {
        RecyclerView list = fragment.getView().findViewById(R.id.tracks_RecyclerView);
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * getStatus answers through a callback on the main looper, so the looper is idled before the
     * captured status is read; an unfinished region gives -1.
     */
    private static long completedTiles(OfflineRegion region) {
        OfflineRegionStatus[] status = new OfflineRegionStatus[1];
        region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
            @Override
            public void onStatus(OfflineRegionStatus regionStatus) {
                status[0] = regionStatus;
            }

            @Override
            public void onError(String error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return status[0].isComplete() ? status[0].getCompletedTileCount() : -1;
    }

    /** Search, pick track 42 "Ridge" for download, answer its path and choose "Offline". */
    private TracksSearchFragment chooseOffline() throws Exception {
        TracksSearchFragment search = (TracksSearchFragment) open(R.id.tracks_TextView, R.id.searchTrack_Button);
        server.expect(61);
        // Search result for track 42, Ridge; the size 19 is one more than the 18 bytes put after
        // the header.
        reply(server, packet(55, 19).put((byte) 0).putInt(42).put((byte) 5).put("Ridge".getBytes())
                .put(new byte[]{(byte) 0xB8, (byte) 0x88, 0}).putShort((short) 300).putShort((short) 280));
        row(search, 0).itemView.findViewById(R.id.downloadThisTrack).performClick();
        // Tapping download asks for the track's path, and byte 1 of that request is the track id
        // 42.
        assertEquals(42, server.expect(65)[1]);

        // a 40 km line east across the Alps
        EncodedTrack path = new EncodedTrack();
        // Two points at latitude 45.5, 0.5 degrees of longitude apart, rising from 900 to 1200 m.
        path.points = new ArrayList<>(Arrays.asList(new TrackPoint(45.5, 7.2, 900), new TrackPoint(45.5, 7.7, 1200)));
        path.maxAltitude = 1200;
        path.minAltitude = 900;
        byte[] plain = path.encode();
        // The encoded track is sent deflated, after its uncompressed size; length is the number of
        // bytes deflate wrote into the 200-byte buffer.
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] compressed = new byte[200];
        int length = deflater.deflate(compressed);
        reply(server, packet(58, 4 + length).put((byte) plain.length).put((byte) 0).put((byte) 0).put(compressed, 0, length));

        // The negative button of the track popup is the offline choice.
        AlertDialog popup = (AlertDialog) search.trackPopup.getDialog();
        popup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return search;
    }

    private void answerUsedTiles(int used) throws Exception {
        // The quota request must be 13 bytes; the answer holds as a short the tiles already used
        // this month.
        byte[] request = server.expect(83);
        assertEquals(13, request.length);
        reply(server, packet(77, 3).putShort((short) used));
    }

    @Test
    public void offlineChoiceDownloadsTheTrackRegionAndReportsItsTiles() throws Exception {
        TracksSearchFragment search = chooseOffline();
        answerUsedTiles(100);

        // The consumption report is 19 bytes long, its last two bytes holding the downloaded tile
        // count as a little-endian short, which must equal the stored region's completed tiles.
        byte[] consume = server.expect(84);
        assertEquals(19, consume.length);
        int tiles = ByteBuffer.wrap(consume, 17, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        OfflineRegion[] regions = CodecFixtures.storedRegions();
        assertEquals(1, regions.length);
        JSONObject metadata = new JSONObject(new String(regions[0].getMetadata(), StandardCharsets.UTF_8));
        // The region is named by the track id, and its metadata carries the track's name and
        // distance.
        assertEquals("42", metadata.getString("FIELD_REGION_NAME"));
        assertEquals("Ridge", metadata.getString("MY_TRACK_NAME"));
        assertEquals(35000, metadata.getInt("MY_TRACK_DISTANCE"));
        assertEquals(completedTiles(regions[0]), tiles);
        // No progress dialog remains once the download has finished.
        assertNull(search.progressDialog);

        // the same track again: the stored region is found and nothing more is downloaded
        search.trackPopup = null;
        // the row's buttons ignore a tap within half a second of the last one
        Thread.sleep(600);
        // The 600 ms sleep clears that half-second guard, so this tap counts.
        row(search, 0).itemView.findViewById(R.id.downloadThisTrack).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) search.trackPopup.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        server.expect(83);
        TransferSession asked = search.pendingRequest;
        // The used count now includes this region's tiles.
        reply(server, packet(77, 3).putShort((short) (100 + tiles)));
        // no tile consumption is reported for it
        assertSame(asked, search.pendingRequest);
        assertEquals(1, CodecFixtures.storedRegions().length);
        // The selection is cleared once the stored region is found.
        assertNull(search.selectedTrack);
    }

    @Test
    public void monthlyTileQuotaStopsTheDownload() throws Exception {
        TracksSearchFragment search = chooseOffline();
        // 50 tiles left this month, fewer than the track needs
        answerUsedTiles(950);
        ShadowLooper.idleMainLooper();
        assertEquals(menu.getString(R.string.fragment_main_menu_search_tracks_max_tiles_premium_max), ShadowToast.getTextOfLatestToast());
        OfflineRegion[] regions = CodecFixtures.storedRegions();
        assertEquals(1, regions.length);
        // The region is stored but never completed, so completedTiles gives -1.
        assertEquals(-1, completedTiles(regions[0]));

        // quota spent: refused at once, and the half-made region is cleared away
        ShadowToast.reset();
        search.trackPopup = null;
        Thread.sleep(600);
        row(search, 0).itemView.findViewById(R.id.downloadThisTrack).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) search.trackPopup.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // At 1000 used, nothing is left for this month.
        answerUsedTiles(1000);
        assertEquals(menu.getString(R.string.fragment_main_menu_search_tracks_max_tiles_premium_max), ShadowToast.getTextOfLatestToast());
        // The incomplete region from the first attempt is deleted as well.
        assertEquals(0, CodecFixtures.storedRegions().length);
    }

    @Test
    public void removeButtonDeletesTheStoredRegion() throws Exception {
        Track track = new Track();
        track.id = 42;
        track.name = "Ridge";
        track.description = "IT";
        OfflineManager manager = OfflineManager.getInstance(menu);
        // A RegionDownloader, passed as the list callback, stores region 42 for Ridge directly
        // without the search flow; its two points lie 0.1 degrees of longitude apart.
        manager.listOfflineRegions(new RegionDownloader("42", null,
                Arrays.asList(new LatLngPoint(45.5, 7.2), new LatLngPoint(45.5, 7.3)), 13, 17, menu, new OfflineItem(track), manager));
        ShadowLooper.idleMainLooper();
        assertEquals(1, CodecFixtures.storedRegions().length);

        OfflineMapsFragment offline = (OfflineMapsFragment) open(R.id.tracks_TextView, R.id.offlineMaps_Button);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder row = row(offline, 0);
        assertEquals("Ridge", ((TextView) row.itemView.findViewById(R.id.name_TextView)).getText().toString());
        row.itemView.findViewById(R.id.removeThisTrack).performClick();
        ShadowLooper.idleMainLooper();
        // Removing the row empties both the list and the stored regions.
        assertEquals(0, offline.tracksAdapter.getItemCount());
        assertEquals(0, CodecFixtures.storedRegions().length);
    }
}
