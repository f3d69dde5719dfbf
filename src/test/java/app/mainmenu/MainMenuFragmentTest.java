/*
 * Checks how the main menu's entries react to the sign-in state, with the menu opened against the
 * Session rule's FakeServer. Signed out, the feed and training entries raise a two-button popup
 * instead of opening. The negative button keeps the menu, the positive one leads to the account
 * screen, and races open without any popup. Signed in, the account panel shows the user's name and
 * time, and both gated entries open directly.
 */
package app.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.press;
import static testsupport.MenuFixtures.shown;

import android.content.DialogInterface;

import app.performance.history.StravaAccountFragment;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class MainMenuFragmentTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    private final FakeServer server = session.server;

    @Test
    public void gatedEntriesAskSignedOutUsersToSignIn() throws Exception {
        MainMenu_Activity menu = openMenu(server);
        assertTrue(shown(menu) instanceof MainMenuFragment);

        // Nobody signed in during this test, so the feed tap must leave the menu in place and
        // raise the popup.
        menu.findViewById(R.id.feed_TextView).performClick();
        assertTrue(shown(menu) instanceof MainMenuFragment);
        press(menu, "GenericBinaryPopupFragment", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(menu) instanceof MainMenuFragment);

        menu.findViewById(R.id.training_TextView).performClick();
        // On the training popup the positive button leads to the account screen instead of
        // training.
        press(menu, "GenericBinaryPopupFragment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(menu) instanceof StravaAccountFragment);

        // the races list is open to everyone
        menu.onBackPressed();
        menu.findViewById(R.id.races_TextView).performClick();
        assertTrue(shown(menu) instanceof RacesFragment);
    }

    @Test
    public void signedInUsersOpenTheGatedEntries() throws Exception {
        // The third argument, 3600, is shown as 1:00:00 in the account panel.
        MenuFixtures.signIn("Rita", 0, 3600);
        MainMenu_Activity menu = openMenu(server);
        String account = MenuFixtures.texts(shown(menu).getView());
        assertTrue(account, account.contains("Rita"));
        assertTrue(account, account.contains("1:00:00"));

        menu.findViewById(R.id.training_TextView).performClick();
        assertTrue(shown(menu) instanceof TrainingFragment);
        // Signed in, no popup is raised or left behind by the tap.
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment"));
        menu.onBackPressed();
        menu.findViewById(R.id.feed_TextView).performClick();
        assertTrue(shown(menu) instanceof FeedFragment);
        assertEquals(2, menu.getSupportFragmentManager().getBackStackEntryCount());
    }
}
