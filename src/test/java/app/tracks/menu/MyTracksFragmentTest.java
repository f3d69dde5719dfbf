/*
 * Exercises the own-tracks list of the main menu under Robolectric by playing its server. Each
 * test signs in and opens the list through openMyTracks. It then reads every request the screen
 * sends with server.expect and answers it with server.reply. Requests and replies are compared as
 * unsigned ints built by TracksFixtures.bytes, whose first value is the message code. The tests
 * cover listing, deleting, saving a GPX file, failed replies, the path cache behind the info
 * button, the empty list and the signed-out prompt. After each test, stop() closes the server and
 * resets the fixtures' shared state.
 */
package app.tracks.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TracksFixtures.bytes;
import static testsupport.TracksFixtures.click;
import static testsupport.TracksFixtures.le;
import static testsupport.TracksFixtures.text;
import static testsupport.TracksFixtures.unsigned;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.activities.TrackInfo_Activity;

import app.mainmenu.TracksMenuFragment;
import app.tier.state.TierStateManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.TracksFixtures;

@RunWith(RobolectricTestRunner.class)
public class MyTracksFragmentTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own server, which stop()
     * closes.
     */
    private final FakeServer server = new FakeServer();
    private MainMenu_Activity menu;

    public MyTracksFragmentTest() throws Exception {
    }

    /**
     * Must run before any reply: it signs in, opens the tracks menu, taps My tracks and checks the
     * list request (68, the session key, then a trailing 0), leaving the answer to the caller.
     */
    private void openMyTracks() throws Exception {
        TracksFixtures.signIn();
        menu = TracksFixtures.openTracksMenu();
        click(menu.findViewById(R.id.myTracks_Button));
        assertArrayEquals(bytes(68, TracksFixtures.KEY, 0), unsigned(server.expect(68)));
    }

    @After
    public void stop() throws Exception {
        server.close();
        TracksFixtures.reset();
    }

    /** A track record of reply 61: id, name, two skipped bytes, distance, ascent, descent, type. */
    private static int[] track(long id, String name, int distance, int ascent, int descent) {
        // Distance gets 3 little-endian bytes, so it holds up to 16777215 metres, while ascent and
        // descent are limited to 65535 by their 2 bytes each.
        return bytes(le(id, 4), name.length(), name, 0, 0, le(distance, 3), le(ascent, 2), le(descent, 2), 0);
    }

    private View row(int position) {
        // Gives null when the list has no row at that position, which the check after the delete
        // relies on.
        return TracksFixtures.row(menu, position);
    }

    /** The row's delete button, confirmed. */
    private void delete(View row) {
        // The delete button opens a confirmation popup found by its fragment tag; pressing its
        // positive button is what sends request 67, which the caller checks.
        click(row.findViewById(R.id.selectThisTrack));
        DialogFragment confirm = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment");
        click(((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void ownTracksAreListedDeletedAndSavedAsGpx() throws Exception {
        openMyTracks();
        // Reply 61 is the code, a 0, then the records back to back; the list shows them in reply
        // order.
        server.reply(bytes(61, 0, track(7, "Hill", 2600, 120, 80), track(9, "Coast", 999, 0, 0)));
        assertEquals("Hill", text(row(0), R.id.name_TextView));
        // 2600 m is shown rounded to 3km, followed by climb and descent after the arrows; 999 m
        // stays in metres and, with zero climb and descent, shows nothing else.
        assertEquals("3km  ▲120m  ▼80m", text(row(0), R.id.stats_TextView));
        assertEquals("999m", text(row(1), R.id.stats_TextView));
        assertEquals(View.GONE, menu.findViewById(R.id.noTracks_TextView).getVisibility());

        // delete "Hill": confirm, request 67 with the key and the id, reply 60 ok removes the row
        delete(row(0));
        // The delete request carries the session key and the id as 4 little-endian bytes, 7 here.
        assertArrayEquals(bytes(67, TracksFixtures.KEY, le(7, 4)), unsigned(server.expect(67)));
        // Reply 60 carries a status, 1 here, and the id; the row with that id goes, so Coast moves
        // up to position 0.
        server.reply(bytes(60, 1, le(7, 4)));
        assertEquals("Coast", text(row(0), R.id.name_TextView));
        assertEquals(null, row(1));

        // GPX of "Coast": request 65 with its id, the path reply is saved as a GPX file in Documents
        click(row(0).findViewById(R.id.downloadThisTrack));
        // Unlike the delete, the path request carries only the id, with no key.
        assertArrayEquals(bytes(65, le(9, 4)), unsigned(server.expect(65)));
        server.reply(TracksFixtures.pathReply(TracksFixtures.encodedTrack()));
        assertEquals(menu.getString(R.string.performance_share_gpx_file_saved), ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "trackapp_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Coast.gpx");
        String gpx = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Splitting on the marker gives one more piece than there are matches, so 3 points with
        // latitude 38.7… give 4 pieces.
        assertEquals(3, gpx.split("<trkpt lat=\"38.7").length - 1);
    }

    @Test
    public void failedRepliesAreToldAndASavedPathOpensWithoutTheServer() throws Exception {
        openMyTracks();
        server.reply(bytes(61, 0, track(9, "Coast", 999, 0, 0)));

        // a refused delete keeps the row
        delete(row(0));
        server.expect(67);
        // Status 2 in reply 60 leaves the list as it was.
        server.reply(bytes(60, 2, le(9, 4)));
        assertEquals("Coast", text(row(0), R.id.name_TextView));

        // no path on the server, then a path that does not inflate
        click(row(0).findViewById(R.id.infoThisTrack));
        server.expect(65);
        // A reply of only the code 58 gives the no-path toast and opens nothing.
        server.reply(58);
        assertEquals(menu.getString(R.string.no_path_for_this_event), ShadowToast.getTextOfLatestToast());
        Thread.sleep(600);
        click(row(0).findViewById(R.id.infoThisTrack));
        server.expect(65);
        // Code 58 with a body that does not decode into a path gives the loading-failed toast, and
        // no activity is started.
        server.reply(58, 50, 0, 0, 1, 2, 3);
        assertEquals(menu.getString(R.string.path_loading_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // a path received once is kept: the info opens from the cache, with the row's figures
        Thread.sleep(600);
        click(row(0).findViewById(R.id.infoThisTrack));
        server.expect(65);
        server.reply(TracksFixtures.pathReply(TracksFixtures.encodedTrack()));
        assertEquals(TrackInfo_Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(600);
        click(row(0).findViewById(R.id.infoThisTrack));
        // No request is expected here: the tap finds the path kept from the previous reply and
        // starts the info activity at once, with the row's id, name and distance as extras.
        Intent info = shadowOf(menu).getNextStartedActivity();
        assertEquals(9, info.getLongExtra("id", 0));
        assertEquals("Coast", info.getStringExtra("name"));
        assertEquals(999, info.getIntExtra("distance", 0));
        // The default passed is true, so reading false proves the extra was written.
        assertFalse(info.getBooleanExtra("isRace", true));
    }

    @Test
    public void anEmptyListSaysSoAndSignedOutUsersAreAskedToLogIn() throws Exception {
        openMyTracks();
        // Just the code and a 0 means an empty list, which shows the no-tracks text.
        server.reply(61, 0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.noTracks_TextView).getVisibility());

        menu.onBackPressed();
        // Idling lets the back navigation finish before the sign-out, so the next tap hits the
        // tracks menu's button.
        ShadowLooper.idleMainLooper();
        TierStateManager.getInstance().signOut(false);
        click(menu.findViewById(R.id.myTracks_Button));
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment"));
        // Signed out, the tap shows the login popup instead of switching screens, so the tracks
        // menu stays in the placeholder.
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof TracksMenuFragment);
    }
}
