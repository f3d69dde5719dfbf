/*
 * Checks the training screen, which lists running trainings by name and owner and polls the server
 * again five seconds after each answer. ownHills belongs to the signed-in user's id and anasValley
 * to user 77. When the user's own training is running, a popup offers to stop it with the negative
 * button or continue it with the positive one. Stopping sends a request with the training's id and
 * removes it from the list, and continuing opens the tracking activity with that training.
 */
package app.mainmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MenuFixtures.USER_ID;
import static testsupport.MenuFixtures.bytes;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.press;
import static testsupport.MenuFixtures.settle;
import static testsupport.MenuFixtures.shown;
import static testsupport.MenuFixtures.texts;
import static testsupport.MenuFixtures.u16;
import static testsupport.MenuFixtures.u32;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.feed.PrivateEvent;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.activities.Tracking_Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class TrainingFragmentTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    private final FakeServer server = session.server;
    /**
     * Rita's own training: u32(USER_ID) makes it the signed-in user's, and u16(9) is the id the
     * stop request carries.
     */
    private final int[] ownHills = bytes(u32(USER_ID), u16(9), 5, "Hills", u32(1700000000L), 4, "Rita");
    private final int[] anasValley = bytes(u32(77), u16(3), 6, "Valley", u32(1700000000L), 3, "Ana");
    private MainMenu_Activity menu;

    @Before
    public void signedIn() {
        MenuFixtures.signIn("Rita", 0, 60);
    }

    /**
     * Opens the menu, taps training and checks the first list request byte for byte; the menu is
     * kept in a field for the popup presses.
     */
    private TrainingFragment openTraining() throws Exception {
        menu = openMenu(server);
        menu.findViewById(R.id.training_TextView).performClick();
        TrainingFragment training = (TrainingFragment) shown(menu);
        assertArrayEquals(new byte[]{36, 4, 3, 2, 1, 5, 6, 7, 8, 9, 10, 11, 12}, server.expect(36));
        return training;
    }

    @Test
    public void ownRunningTrainingCanBeStopped() throws Exception {
        TrainingFragment training = openTraining();
        server.reply(bytes(35, 1, 1, ownHills, anasValley));
        String shown = texts(training.getView());
        assertTrue(shown, shown.contains("Hills\nRita\n"));
        assertTrue(shown, shown.contains("Valley\nAna\n"));

        // The popup about Rita's running training is answered with the negative button, which
        // stops it; the request's last two bytes, 9 and 0, match u16(9) in ownHills.
        press(menu, "GenericBinaryPopupFragment", DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new byte[]{32, 4, 3, 2, 1, 5, 6, 7, 8, 9, 10, 11, 12, 9, 0}, server.expect(32));
        // A bare type 31 answer confirms the stop, after which only Ana's training is listed.
        server.reply(31);
        shown = texts(training.getView());
        assertFalse(shown, shown.contains("Hills"));
        assertTrue(shown, shown.contains("Valley"));
    }

    @Test
    public void listIsPolledHiddenWhenEmptyAndOwnTrainingContinues() throws Exception {
        TrainingFragment training = openTraining();
        View list = training.getView().findViewById(R.id.activeTraining_LinearLayout);
        server.reply(bytes(35, 0, 1, anasValley));
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());

        // polled again, silently, five seconds later
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        server.expect(36);
        // An answer with no trainings hides the whole list layout rather than showing it empty.
        server.reply(35, 0, 0);
        settle();
        assertEquals(View.GONE, list.getVisibility());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        server.expect(36);
        server.reply(bytes(35, 1, 0, ownHills));
        // Continuing the own training starts the tracking screen for a result instead of stopping
        // it.
        press(menu, "GenericBinaryPopupFragment", DialogInterface.BUTTON_POSITIVE);
        Intent tracking = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Tracking_Activity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(4, tracking.getIntExtra("userType", 0));
        assertEquals("Hills", ((PrivateEvent) tracking.getParcelableExtra("privateEvent")).eventName);
    }
}
