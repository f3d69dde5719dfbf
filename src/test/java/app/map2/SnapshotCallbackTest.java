/*
 * Drives the share flow of a history entry on Robolectric, with a FakeServer answering the app's
 * requests. The entry is opened from a hand-built intent holding two track points, and the first
 * toolbar button opens the share dialog. The share-link button then sets off a token request, a
 * map snapshot upload and finally a share chooser. Setup resets fixture state, builds the main
 * menu and consumes its startup request before signing in as a premium user, and stopServer closes
 * the server after each test.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.CodecFixtures.reply;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.dialog.PerformanceShareDialog;
import model.parcel.SegmentData;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;
import com.privevex.activities.MainMenu_Activity;

import java.util.ArrayList;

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
public class SnapshotCallbackTest {

    private final FakeServer server = new FakeServer();

    /**
     * Declares Exception, which Java requires of a constructor when a field initializer, here the
     * FakeServer creation, can throw a checked exception.
     */
    public SnapshotCallbackTest() throws Exception {
    }

    @Before
    public void signIn() throws Exception {
        CodecFixtures.resetState();
        Robolectric.buildActivity(MainMenu_Activity.class).setup();
        // The menu sends a request on startup, and it is consumed here before signInPremium uses
        // the same server.
        server.expect(0);
        CodecFixtures.signInPremium(server);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Depth-first search in child order that checks the view itself before its children and
     * returns the first Button it meets. It returns null when the subtree holds none, which lets
     * the loop go on to the next sibling.
     */
    private static Button firstButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = firstButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void sharedPerformanceCarriesASnapshotOfItsMap() throws Exception {
        // ten minutes along the river: time, latitude, longitude, distance, speed, altitude, heart rate
        ArrayList<SegmentData> entries = new ArrayList<>();
        entries.add(new SegmentData(0, 38.70f, -9.14f, 0, 0f, 10, 120, (byte) 0));
        // Two points are needed, since HistoryFragmentTest shows that an event with a single point
        // opens no entry.
        entries.add(new SegmentData(600, 38.71f, -9.13f, 1400, 9f, 12, 140, (byte) 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryEntry_Activity.class)
                .putExtra("ownerId", 0L).putExtra("eventId", 5).putExtra("userId", 263L).putExtra("eventName", "River run")
                .putExtra("eventStartTime", 1700000000L).putExtra("ceg", 50).putExtra("cel", 40)
                .putParcelableArrayListExtra("performanceEntries", entries);
        HistoryEntry_Activity history = Robolectric.buildActivity(HistoryEntry_Activity.class, intent).setup().get();
        firstButton(history.findViewById(R.id.toolbar)).performClick();
        // Idling the main looper runs whatever the click queued, so the share dialog is in place
        // when history.dialog is read.
        ShadowLooper.idleMainLooper();
        PerformanceShareDialog share = history.dialog;

        share.getDialog().findViewById(R.id.shareLink_Button).performClick();
        // expect('6') passes the char widened to int, code 54, and the token request must be 23
        // bytes long.
        byte[] tokenRequest = server.expect('6');
        assertEquals(23, tokenRequest.length);
        // the server keeps the app's token
        server.reply(48);

        // the map is drawn once, snapshotted, torn down and uploaded as a JPEG after a 19-byte header;
        // the image is too big for one datagram, so chunk 0 comes first
        byte[] upload = server.expect(75);
        assertEquals('9', upload[3]);
        // Offset 3 + 19 is where the image starts after the 19-byte header, and 0xFF 0xD8 is the
        // JPEG start-of-image marker. The & 0xFF turns the signed Java byte back into 0 to 255 for
        // the comparison.
        assertEquals(0xFF, upload[3 + 19] & 0xFF);
        assertEquals(0xD8, upload[3 + 20] & 0xFF);
        // A null controller, together with a bitmap the size of the placeholder, shows the map was
        // captured at full size and released before the upload.
        assertNull(share.mapController);
        assertEquals(share.mapPlaceHolder.getHeight(), share.mapBitmap.getHeight());
        assertEquals(share.mapPlaceHolder.getWidth(), share.mapBitmap.getWidth());

        server.reply(51);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", sent.getType());
        assertNotNull(sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        // The text itself is the failure message, so a wrong link shows up in the report; 5 and
        // 263 are the eventId and userId extras put on the intent above.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("e=5&u=263&t="));
    }
}
