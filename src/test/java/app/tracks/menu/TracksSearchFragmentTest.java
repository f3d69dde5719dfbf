/*
 * Tests the track and race search screen under Robolectric by acting as its server. open() signs
 * in, taps a tracks menu button and returns the first search request, code 61. Each test then
 * answers with reply 55, built from found() records. A race is marked by bit 31 of its 4-byte id:
 * the list shows it with a race icon, and the path request keeps that bit. The tests follow the
 * country spinner, the filter dialog, text searches and the info, download and train buttons of a
 * row, checking both the bytes sent and the views shown.
 */
package app.tracks.menu;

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

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.feed.Track;
import app.training.menu.TrainingMenuFragment;

import com.appyvet.materialrangebar.RangeBar;
import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.activities.TrackInfo_Activity;
import com.privevex.content_providers.GPX_ContentProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.FakeServer;
import testsupport.TracksFixtures;

@RunWith(RobolectricTestRunner.class)
public class TracksSearchFragmentTest {

    /**
     * A new instance per test gives each test its own server, closed in stop().
     */
    private final FakeServer server = new FakeServer();
    private MainMenu_Activity menu;

    public TracksSearchFragmentTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        server.close();
        TracksFixtures.reset();
    }

    /** Opens the search from a tracks menu button and returns its first request. */
    private int[] open(int button) throws Exception {
        TracksFixtures.signIn();
        menu = TracksFixtures.openTracksMenu();
        click(menu.findViewById(button));
        // Every entry button sends request 61 first, so the caller must answer with reply 55
        // before using the list.
        return unsigned(server.expect(61));
    }

    /** A record of reply 55: id (bit 31 for a race), name, distance, ascent, descent. */
    private static int[] found(long id, String name, int distance) {
        // Ascent and descent are fixed at 150 and 140, so every found record shows ▲150m ▼140m.
        return bytes(le(id, 4), name.length(), name, le(distance, 3), le(150, 2), le(140, 2));
    }

    private int visibility(int id) {
        return menu.findViewById(id).getVisibility();
    }

    private void search(String text, int action) {
        EditText search = menu.findViewById(R.id.search_EditText);
        search.setText(text);
        // The text is set before the editor action fires, so the screen acts on the query as
        // typed. IME_ACTION_SEARCH sends request 64, while IME_ACTION_DONE on an empty box goes
        // back to the country search.
        search.onEditorAction(action);
    }

    @Test
    public void tracksAndRacesOfTheCountryAreListedAndAnotherCountryRestartsTheSearch() throws Exception {
        // With the default filters, the country request is only the code, a 0 and the two-letter
        // country code, US here.
        assertArrayEquals(bytes(61, 0, "US"), open(R.id.searchTrack_Button));
        // 0x80000005 is race 5 with bit 31 set; 12 is a plain track.
        server.reply(bytes(55, 0, found(0x80000005L, "Marathon", 42195), found(12, "Loop", 5400)));
        assertEquals("Marathon", text(row(menu, 0), R.id.name_TextView));
        assertEquals(View.VISIBLE, row(menu, 0).findViewById(R.id.isRace_ImageView).getVisibility());
        // 5400 m shows as 5km.
        assertEquals("5km  ▲150m  ▼140m", text(row(menu, 1), R.id.stats_TextView));
        assertEquals(View.VISIBLE, row(menu, 1).findViewById(R.id.isTrack_ImageView).getVisibility());

        Spinner countries = menu.findViewById(R.id.country_Spinner);
        // Finds Portugal by its displayed name rather than by a fixed position in the spinner.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).equals("Portugal")) {
                countries.setSelection(i);
            }
        }
        // Idling delivers the spinner's selection callback, which sends the new request with PT.
        ShadowLooper.idleMainLooper();
        assertArrayEquals(bytes(61, 0, "PT"), unsigned(server.expect(61)));
        // no result with the default filters: the country has no track yet, and one can be added
        server.reply(55, 0);
        // row() gives null once the list is empty.
        assertEquals(null, row(menu, 0));
        assertEquals(View.VISIBLE, visibility(R.id.noMatchCountry_TextView));
        assertEquals(View.GONE, visibility(R.id.noMatch_TextView));
        assertEquals(View.VISIBLE, visibility(R.id.addTrack_Button));
    }

    @Test
    public void filtersChosenInTheDialogAreSentAndTextSearchesSendTheQuery() throws Exception {
        open(R.id.searchTrack_Button);
        click(menu.findViewById(R.id.filter_Button));
        DialogFragment filters = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("FilterTracks_Dialog");
        ((RangeBar) filters.getDialog().findViewById(R.id.difficulty_RangeBar)).setRangePinsByIndices(1, 3);
        ((RangeBar) filters.getDialog().findViewById(R.id.distance_RangeBar)).setRangePinsByIndices(2, 6);
        ((RangeBar) filters.getDialog().findViewById(R.id.snow_RangeBar)).setRangePinsByIndices(0, 0);
        // Cancelling the dialog is what applies the chosen pins and sends the new request.
        filters.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        // difficulty, quality, scenery scaled to 0..255; distance, climb, descent as pin indices;
        // then the 13 single levels, snow fourth
        assertArrayEquals(bytes(61, 0, "US", 63, 191, 0, 255, 0, 255, 2, 6, 0, 8, 0, 8, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1),
                unsigned(server.expect(61)));
        // no result with filters set: only "no match", nothing to add
        server.reply(55, 0);
        // With filters set, an empty result shows the generic no-match text and hides the add
        // button.
        assertEquals(View.VISIBLE, visibility(R.id.noMatch_TextView));
        assertEquals(View.GONE, visibility(R.id.noMatchCountry_TextView));
        assertEquals(View.GONE, visibility(R.id.addTrack_Button));

        search("Serra 2", EditorInfo.IME_ACTION_SEARCH);
        // Request 64 is a 0 for a track search, then the query as typed, space included.
        assertArrayEquals(bytes(64, 0, "Serra 2"), unsigned(server.expect(64)));
        // an emptied search box goes back to the country search
        search("", EditorInfo.IME_ACTION_DONE);
        // Still 29 bytes: the filters chosen earlier are sent again with the country search.
        assertEquals(29, server.expect(61).length);
    }

    @Test
    public void raceSearchesAskForRacesOnlyAndOfferNoUpload() throws Exception {
        int[] request = open(R.id.recce_Button);
        // The race search's first request already has the full 29-byte form; index 28 is the last
        // of its 13 level bytes, 2 here where the filtered track search sent 1.
        assertEquals(2, request[28]);
        server.reply(55, 0);
        // Race searches hide the add button even when nothing matches.
        assertEquals(View.GONE, visibility(R.id.addTrack_Button));

        search("Trail", EditorInfo.IME_ACTION_SEARCH);
        // The flag after code 64 is 1 for a race search.
        assertArrayEquals(bytes(64, 1, "Trail"), unsigned(server.expect(64)));
    }

    @Test
    public void aFoundRaceOpensItsInfoSharesItsGpxAndStartsATraining() throws Exception {
        // the system creates the app's provider when the process starts
        GPX_ContentProvider.instance = null;
        // Registers the provider under this authority so the content resolver can serve the shared
        // GPX URI read below.
        Robolectric.setupContentProvider(GPX_ContentProvider.class, "com.privevex.gpx_provider");
        open(R.id.searchTrack_Button);
        server.reply(bytes(55, 0, found(0x80000005L, "Marathon", 42195)));

        // info: the path of race 5 is asked with the race bit, then the track info opens
        click(row(menu, 0).findViewById(R.id.infoThisTrack));
        // The path request keeps the full id with bit 31 set, while the info intent's id is 5, the
        // id without that bit.
        assertArrayEquals(bytes(65, le(0x80000005L, 4)), unsigned(server.expect(65)));
        server.reply(TracksFixtures.pathReply(TracksFixtures.encodedTrack()));
        Intent info = shadowOf(menu).getNextStartedActivity();
        assertEquals(TrackInfo_Activity.class.getName(), info.getComponent().getClassName());
        assertEquals(5, info.getLongExtra("id", 0));
        assertTrue(info.getBooleanExtra("isRace", false));
        // The ceg extra carries 150, the ascent written by found().
        assertEquals(150, info.getIntExtra("ceg", 0));

        // download: the path is now cached; "GPX" shares the file through the app's provider
        click(row(menu, 0).findViewById(R.id.downloadThisTrack));
        DialogFragment choice = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("GenericTernaryPopupFragment");
        // Download opens a three-choice popup; its positive button is the GPX share.
        click(((AlertDialog) choice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser whose wrapped intent holds the file's URI as
        // EXTRA_STREAM.
        Uri gpx = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = menu.getContentResolver().openInputStream(gpx)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Three trkpt elements are expected in the shared file, and the race name is written
            // into it.
            assertEquals(3, text.split("<trkpt ").length - 1);
            assertTrue(text, text.contains("Marathon"));
        }

        // train: the training screen opens with the race
        click(row(menu, 0).findViewById(R.id.selectThisTrack));
        Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        // The select button replaces the placeholder with the training menu, passing the track as
        // the parcelable argument named track.
        assertTrue(shown instanceof TrainingMenuFragment);
        Track track = shown.getArguments().getParcelable("track");
        assertEquals("Marathon", track.name);
        assertTrue(track.isRace);
    }
}
