/*
 * Drives a history entry's share dialog under Robolectric against a FakeServer that the tests read
 * requests from and answer. The @Before step resets the fixtures, signs in and registers the GPX
 * content provider. It then opens an entry, clicks the toolbar's share button and answers the
 * dialog's first server request, so every test starts with the connect button visible. Each test
 * clicks a dialog button through click, which idles the main looper so posted work runs before the
 * checks. The @After step closes the server and resets the fixtures again.
 */
package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.HistoryFixtures.reply;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privevex.R;
import com.privevex.activities.FacebookShare_Activity;
import com.privevex.activities.HistoryEntry_Activity;
import com.privevex.content_providers.GPX_ContentProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.HistoryFixtures;
import testsupport.HistoryFixtures.Packet;

@RunWith(RobolectricTestRunner.class)
public class PerformanceShareDialogTest {

    /**
     * JUnit makes a new test object for each test method, so each test gets its own server;
     * stopServer closes it.
     */
    private final FakeServer server = new FakeServer();
    private HistoryEntry_Activity entry;
    private PerformanceShareDialog share;

    /**
     * The throws clause covers the FakeServer field initializer, which runs as part of this
     * constructor.
     */
    public PerformanceShareDialogTest() throws Exception {
    }

    @Before
    public void openShareDialog() throws Exception {
        HistoryFixtures.reset();
        HistoryFixtures.signIn();
        // the system creates the manifest's provider at process start
        GPX_ContentProvider.instance = null;
        // Registers the provider under the authority the GPX share uses, so openInputStream on the
        // shared Uri in the GPX test resolves to it.
        Robolectric.setupContentProvider(GPX_ContentProvider.class, "com.privevex.gpx_provider");
        entry = HistoryFixtures.openEntry(false).get();
        // the toolbar's share button, next to the title
        ViewGroup toolbar = entry.findViewById(R.id.toolbar);
        // Scans all toolbar children and clicks the child at index 1 of each RelativeLayout found.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof RelativeLayout) {
                ((RelativeLayout) toolbar.getChildAt(i)).getChildAt(1).performClick();
            }
        }
        // Lets the work started by the click run, so the lookup by tag below finds the dialog.
        ShadowLooper.idleMainLooper();
        share = (PerformanceShareDialog) HistoryFixtures.dialog(entry, "ShareDialogFragment");
        // the dialog first asks whether Strava is linked
        assertEquals(0, server.expect(58)[13]);
        // Answers with type 52 and a single 0; after that the connect button must be visible, the
        // state every test starts from.
        reply(server, 52, 0);
        assertEquals(View.VISIBLE, share.stravaConnectButton.getVisibility());
    }

    @After
    public void stopServer() {
        server.close();
        HistoryFixtures.reset();
    }

    private void click(int id) {
        // Finds the button in the dialog's own window rather than the activity's, then idles the
        // looper so work posted by the click finishes before the caller asserts.
        share.getDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void gpxShareAttachesTheTrackFromTheContentProvider() throws Exception {
        click(R.id.shareGPX_Button);
        Intent chooser = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx+xml", send.getType());
        Uri gpx = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String content;
        try (InputStream in = entry.getContentResolver().openInputStream(gpx)) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The file read back through the provider must contain Run and 38.74 from the fixture
        // entry, and its metadata block must end right after the time element; the whole content
        // is the failure message.
        assertTrue(content, content.contains("Run") && content.contains("38.74"));
        assertTrue(content, content.contains("<time>2021-01-15T00:00:00Z</time>\n  </metadata>"));
        // Sharing the track also closes the dialog, so no fragment with its tag remains.
        assertNull(HistoryFixtures.dialog(entry, "ShareDialogFragment"));
    }

    @Test
    public void facebookShareOpensTheWebPageWithTheServersToken() throws Exception {
        click(R.id.facebookOverlay_ShareButton);
        byte[] request = server.expect(54);
        // The token request is 23 bytes long; bytes 13 to 18 carry the values 7 and 5 that
        // reappear as the link's o, e and u query values.
        assertEquals(23, request.length);
        assertArrayEquals(new byte[]{7, 0, 0, 0, 5, 0}, Arrays.copyOfRange(request, 13, 19));
        // The server's answer holds the token 99, which must end up as the link's t value.
        reply(server, new Packet(48).u32(99).ints());
        Intent facebook = shadowOf(entry).getNextStartedActivity();
        assertEquals(FacebookShare_Activity.class.getName(), facebook.getComponent().getClassName());
        String url = facebook.getStringExtra("shareURLString");
        assertEquals("https://performance.trailapp.example/index.php?o=7&e=5&u=7&t=99", url);

        // the Facebook screen hands the link to Facebook's web share page and closes
        FacebookShare_Activity shareScreen = Robolectric.buildActivity(FacebookShare_Activity.class, facebook).setup().get();
        // The share screen opens a web page with the link in its u query parameter and finishes
        // itself at once.
        Intent page = shadowOf(shareScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(url, page.getData().getQueryParameter("u"));
        assertTrue(shareScreen.isFinishing());
    }

    @Test
    public void refusedShareTokenOnlyTellsTheUser() throws Exception {
        click(R.id.facebookOverlay_ShareButton);
        server.expect(54);
        // An answer with two zero bytes is handled as a refusal: the failure toast is shown and no
        // screen is started.
        reply(server, 48, 0, 0);
        assertEquals(entry.getString(R.string.performance_dialog_share_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
