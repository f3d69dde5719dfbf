/*
 * Checks the Request help entry of the Tools menu: a signed-in user gets the help page, while a
 * signed-out one stays on Tools and sees the login popup. requestHelp builds the main menu and
 * answers its startup request with an up-to-date version reply. It then taps Tools and Request
 * help, idling the looper after each tap so that each fragment change completes. After each test
 * the server is closed and the shared tier state reset.
 */
package app.ui.heartzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.mainmenu.ToolsMenuFragment;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.FakeServer;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    private final FakeServer server = new FakeServer();

    public HelpFragmentTest() throws Exception {
    }

    @After
    public void reset() {
        server.close();
        TierState.getInstance().reset(true);
    }

    /** Main menu, version up to date, Tools, then Request help; returns the fragment shown. */
    private MainMenu_Activity requestHelp() throws Exception {
        // setup() takes the activity through its start, which sends request 0 to the server.
        MainMenu_Activity menu = Robolectric.buildActivity(MainMenu_Activity.class).setup().get();
        server.expect(0);
        server.reply(0, 121, 121, 0, 0, 0, 0, 0x60);
        menu.findViewById(R.id.tools_TextView).performClick();
        ShadowLooper.idleMainLooper();
        menu.findViewById(R.id.requestHelp_Button).performClick();
        ShadowLooper.idleMainLooper();
        // Callers look up the shown fragment from the returned menu themselves.
        return menu;
    }

    @Test
    public void aSignedInUserGetsTheHelpPage() throws Exception {
        // A 12-byte payload is set before the menu starts, so the user counts as signed in for
        // this test.
        TierStateManager.getInstance().setPayload(new byte[12]);
        MainMenu_Activity menu = requestHelp();
        Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        assertTrue(shown instanceof HelpFragment);
        // The help fragment's root view is itself a TextView that shows the title string.
        assertEquals(menu.getString(R.string.request_help_title), ((TextView) shown.getView()).getText().toString());
    }

    @Test
    public void withoutSignInTheToolsMenuAsksToLogIn() throws Exception {
        MainMenu_Activity menu = requestHelp();
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof ToolsMenuFragment);
        assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("GenericBinaryPopupFragment"));
    }
}
