/*
 * Tests creating a free training from the main menu. openTrainFree walks from the training entry
 * to the train-free screen and answers, in order, the requests it sends at start, ending with the
 * tracking time left. One test gives time, creates a training, and checks the create request and
 * the tracking activity it starts. The other gives no time and follows the premium offer. The
 * server comes from the Session rule.
 */
package app.training.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MenuFixtures.USER_ID;
import static testsupport.MenuFixtures.bytes;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.press;
import static testsupport.MenuFixtures.shown;
import static testsupport.MenuFixtures.texts;
import static testsupport.MenuFixtures.u16;
import static testsupport.MenuFixtures.u32;

import android.content.DialogInterface;
import android.content.Intent;

import app.feed.PrivateEvent;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.activities.Premium_Activity;
import com.privevex.activities.Tracking_Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class TrainingMenuFragmentTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    /**
     * Field initializers run in order, so session exists before this line reads its server.
     */
    private final FakeServer server = session.server;
    private MainMenu_Activity menu;

    @Before
    public void signedIn() {
        MenuFixtures.signIn("Rita", 0, 0);
    }

    /** Opens "train free" and answers the friends and tracking-time requests; slots is the time left. */
    private TrainingMenuFragment openTrainFree(int slots) throws Exception {
        menu = openMenu(server);
        menu.findViewById(R.id.training_TextView).performClick();
        shown(menu);
        menu.findViewById(R.id.trainFree_Button).performClick();
        TrainingMenuFragment create = (TrainingMenuFragment) shown(menu);
        server.expect(22);
        server.reply(21, 5, 0, 0);
        server.expect(23);
        // Reply 22 holds one friend record with a 4-byte id of 77 and two length-prefixed strings.
        server.reply(bytes(22, 0, 0, 1, u32(77), 3, "Ana", 5, "a@x.y"));
        // Compared as signed bytes here, unlike the unsigned helpers in the other menu tests.
        assertArrayEquals(new byte[]{89, 4, 3, 2, 1, 5, 6, 7, 8, 9, 10, 11, 12}, server.expect(89));
        // slots is sent back as a 2-byte value, so it must be at most 65535.
        server.reply(bytes(84, u16(slots)));
        return create;
    }

    @Test
    public void aTrainingIsCreatedAndTracked() throws Exception {
        TrainingMenuFragment create = openTrainFree(1800);
        assertTrue(texts(create.getView()).contains("1800"));
        // The single friend record yields two candidates across the two lists.
        assertEquals(2, create.athleteCandidates.size() + create.spectatorCandidates.size());

        create.trainingNameEditText.setText("Hills");
        menu.findViewById(R.id.create_Button).performClick();
        byte[] request = server.expect(30);
        // Bytes 13 to 21 are the name's length (5), the five letters, then three zero bytes that
        // close the 22-byte request.
        assertArrayEquals(new byte[]{5, 'H', 'i', 'l', 'l', 's', 0, 0, 0}, Arrays.copyOfRange(request, 13, 22));
        assertEquals(22, request.length);
        // Reply 29 carries 9 in 2 bytes, which ends up as the event's userType.
        server.reply(bytes(29, u16(9)));

        shown(menu);
        // The tracking screen is started for a result, so it is read with
        // getNextStartedActivityForResult.
        Intent tracking = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Tracking_Activity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(4, tracking.getIntExtra("userType", 0));
        PrivateEvent event = tracking.getParcelableExtra("privateEvent");
        // The event id equals the signed-in user's id.
        assertEquals(Arrays.asList(USER_ID, 9, "Hills"), Arrays.asList(event.eventId, event.userType, event.eventName));
    }

    @Test
    public void withoutTrackingTimeCreatingOffersPremium() throws Exception {
        TrainingMenuFragment create = openTrainFree(0);
        // With 0 left, the screen shows the no-time message instead of a number.
        assertTrue(texts(create.getView()).contains(menu.getString(R.string.private_event_create_track_plafond_none)));

        create.trainingNameEditText.setText("Hills");
        menu.findViewById(R.id.create_Button).performClick();
        // Create first asks in a popup; confirming it opens the premium screen.
        press(menu, "GenericBinaryPopupFragment", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Premium_Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
