/*
 * Robolectric tests for the add-track form opened from My tracks, talking to a fake server. A GPX
 * document is served through GPX_ContentProvider and handed back as the result of the
 * ACTION_GET_CONTENT picker. The form then fills the name, distance, climb, descent and country
 * from the track. Publish checks the form in order: track, legal box, name. It then sends request
 * 66, a header, two floats and the track's encoding deflated behind its three-byte size. A 59
 * reply of 1 returns to My tracks, and a 0 reply or no reply re-enables publishing.
 */
package app.track.own.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TracksFixtures.bytes;
import static testsupport.TracksFixtures.click;
import static testsupport.TracksFixtures.le;
import static testsupport.TracksFixtures.text;
import static testsupport.TracksFixtures.unsigned;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.tracks.menu.MyTracksFragment;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.content_providers.GPX_ContentProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.TracksFixtures;

@RunWith(RobolectricTestRunner.class)
public class AddTrackFragmentTest {

    /**
     * Each test gets its own FakeServer, closed in stop together with the fixtures' reset.
     */
    private final FakeServer server = new FakeServer();
    private MainMenu_Activity menu;
    private View form;

    /**
     * Declares Exception because Java runs field initializers inside the constructor, including
     * the FakeServer construction.
     */
    public AddTrackFragmentTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        server.close();
        TracksFixtures.reset();
    }

    /** My tracks, then its add button. */
    private void openForm() throws Exception {
        TracksFixtures.signIn();
        menu = TracksFixtures.openTracksMenu();
        click(menu.findViewById(R.id.myTracks_Button));
        // Opening My tracks sends request 68, which is consumed before the add button is tapped.
        server.expect(68);
        click(menu.findViewById(R.id.addNewTrack_Button));
        // The decor view lets findViewById reach the form inside whatever fragment is shown.
        form = menu.getWindow().getDecorView();
    }

    /** Load: the picker is asked for any openable file and answers with a document holding gpx. */
    private void pick(String gpx, String displayName) throws Exception {
        // The provider's static instance is cleared before the provider is set up again to save
        // the document.
        GPX_ContentProvider.instance = null;
        Uri document = Robolectric.setupContentProvider(GPX_ContentProvider.class, "com.privevex.gpx_provider").saveGpx(gpx, displayName);
        click(form.findViewById(R.id.load_Button));
        Intent picker = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        // Feeds the document URI back as the picker's OK result, as the system picker would.
        shadowOf(menu).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // Polls up to 100 rounds of 20 ms, idling the main looper each time, until the error
        // dialog appears or the name field is filled.
        for (int i = 0; i < 100 && menu.getSupportFragmentManager().findFragmentByTag("GenericOkDialog") == null
                && text(form, R.id.name_EditText).isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private void publish() throws Exception {
        // Waits past the half-second tap throttle so that repeated publish taps are not dropped.
        Thread.sleep(600);
        click(form.findViewById(R.id.publish_Button));
    }

    @Test
    public void aLoadedGpxFillsTheFormAndIsUploadedCompressed() throws Exception {
        openForm();
        pick(TracksFixtures.GPX, "myTrack2_hills.gpx");
        assertEquals(View.VISIBLE, form.findViewById(R.id.mapPlaceHolder_RelativeLayout).getVisibility());
        // The name comes from the file name "myTrack2_hills.gpx", with the extension dropped and
        // words split at case changes, digits and underscores.
        assertEquals("my Track 2 hills", text(form, R.id.name_EditText));
        assertEquals("2224", text(form, R.id.distance_EditText));
        assertEquals("100", text(form, R.id.ceg_EditText));
        assertEquals("50", text(form, R.id.cel_EditText));
        // the country lookup found no country: the device's country stays
        assertEquals("United States", ((Spinner) form.findViewById(R.id.country_Spinner)).getSelectedItem());

        ((CheckBox) form.findViewById(R.id.dirt_CheckBox)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.legal_CheckBox)).setChecked(true);
        publish();
        // The button stays disabled while the upload waits for its reply.
        assertFalse(form.findViewById(R.id.publish_Button).isEnabled());
        byte[] upload = server.expect(66);
        String name = "my Track 2 hills";
        // key, country, distance, climb, descent, difficulty 0 (under 20 km), quality and scenery 2 of 4,
        // the 12 ground flags (dirt second), the name
        int[] head = bytes(66, TracksFixtures.KEY, "US", le(2224, 3), le(100, 2), le(50, 2), 0, 127, 127,
                0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, name.length(), name);
        // Only the header's length is compared, since the coordinates and packed track follow it.
        assertArrayEquals(head, Arrays.copyOf(unsigned(upload), head.length));
        ByteBuffer rest = ByteBuffer.wrap(upload).order(ByteOrder.LITTLE_ENDIAN);
        // Two little-endian floats follow the name, 38.70 then -9.14.
        assertEquals(38.70f, rest.getFloat(head.length), 1e-5f);
        assertEquals(-9.14f, rest.getFloat(head.length + 4), 1e-5f);
        // then the encoded track's size and its deflated bytes
        byte[] encoded = TracksFixtures.encodedTrack();
        // Skips the two 4-byte floats to reach the three-byte size of the uncompressed track.
        int at = head.length + 8;
        assertArrayEquals(le(encoded.length, 3), Arrays.copyOfRange(unsigned(upload), at, at + 3));
        Inflater inflater = new Inflater();
        inflater.setInput(upload, at + 3, upload.length - at - 3);
        // One spare byte shows the stream inflates to exactly encoded.length bytes, with no more
        // data after them.
        byte[] inflated = new byte[encoded.length + 1];
        assertEquals(encoded.length, inflater.inflate(inflated));
        assertArrayEquals(encoded, Arrays.copyOf(inflated, encoded.length));

        // Reply 59 with 1 is success: a toast, then My tracks after the looper runs.
        server.reply(59, 1);
        assertEquals(menu.getString(R.string.tracks_own_track_uploaded), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof MyTracksFragment);
    }

    @Test
    public void incompleteFormsAndUnreadableFilesAreRefused() throws Exception {
        openForm();
        // Publishing with no loaded track is refused first.
        publish();
        assertEquals(menu.getString(R.string.tracks_own_track_no_track), ShadowToast.getTextOfLatestToast());

        // A file that is not GPX opens the error dialog and loads no track.
        pick("<html>not a track</html>", "page.html");
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("GenericOkDialog"));
        publish();
        assertEquals(menu.getString(R.string.tracks_own_track_no_track), ShadowToast.getTextOfLatestToast());

        pick(TracksFixtures.GPX, "hills.gpx");
        // With a track loaded, the unchecked legal box is the next refusal, ahead of the name
        // check.
        publish();
        assertEquals(menu.getString(R.string.tracks_own_track_no_legal), ShadowToast.getTextOfLatestToast());
        ((CheckBox) form.findViewById(R.id.legal_CheckBox)).setChecked(true);
        ((EditText) form.findViewById(R.id.name_EditText)).setText("");
        publish();
        assertEquals(menu.getString(R.string.tracks_own_track_no_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedOrUnansweredUploadCanBeTriedAgain() throws Exception {
        openForm();
        pick(TracksFixtures.GPX, "hills.gpx");
        ((CheckBox) form.findViewById(R.id.legal_CheckBox)).setChecked(true);
        // an entered distance far from the track's is replaced by the track's
        ((EditText) form.findViewById(R.id.distance_EditText)).setText("9000");
        publish();
        // Bytes 15 to 17 of the request hold the distance, after the opcode, key and two-letter
        // country.
        assertArrayEquals(bytes(le(2224, 3)), Arrays.copyOfRange(unsigned(server.expect(66)), 15, 18));
        // Reply 59 with 0 is a refusal: failed toast, and publish is enabled again.
        server.reply(59, 0);
        assertEquals(menu.getString(R.string.tracks_own_track_upload_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.publish_Button).isEnabled());

        publish();
        server.expect(66);
        ShadowToast.reset();
        // No reply is given, so within ten seconds of main-looper time the upload gives up with
        // the same toast and re-enables publish.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(menu.getString(R.string.tracks_own_track_upload_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.publish_Button).isEnabled());
    }
}
