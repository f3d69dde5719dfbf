/*
 * Checks the main menu's feed screen against a FakeServer supplied by the MenuFixtures.Session
 * rule. Opening the feed sends one request, the test answers with records built from the bytes,
 * u32 and u16 helpers, and the text rendered by the fragment's views is searched for the expected
 * lines. The @Before step signs a user in, because signed-out users get a popup instead of the
 * feed. The same friend-invite record opens both replies.
 */
package app.mainmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MenuFixtures.bytes;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.shown;
import static testsupport.MenuFixtures.texts;
import static testsupport.MenuFixtures.u16;
import static testsupport.MenuFixtures.u32;

import androidx.recyclerview.widget.RecyclerView;

import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;
import com.privevex.activities.MainMenu_Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    private final FakeServer server = session.server;
    private final int[] when = u32(1700000000L);
    /**
     * Ana's invite with the fixed timestamp when; it is the first record in both replies, so it
     * becomes the first row.
     */
    private final int[] friendInvite = bytes(0, when, 0, 3, "Ana", u16(1));

    @Before
    public void signedIn() {
        MenuFixtures.signIn("Rita", 0, 60);
    }

    /**
     * Taps the feed entry, takes the fragment now shown and checks the request byte for byte; the
     * reopen after back must send the very same request.
     */
    private FeedFragment openFeed(MainMenu_Activity menu) throws Exception {
        menu.findViewById(R.id.feed_TextView).performClick();
        FeedFragment feed = (FeedFragment) shown(menu);
        byte[] request = server.expect(73);
        assertArrayEquals(new byte[]{73, 4, 3, 2, 1, 5, 6, 7, 8, 9, 10, 11, 12, 0, 20}, request);
        return feed;
    }

    @Test
    public void theFeedShowsTheServersEntries() throws Exception {
        MainMenu_Activity menu = openMenu(server);
        FeedFragment feed = openFeed(menu);
        server.reply(bytes(66, friendInvite,
                128, when, 7, "Trail X", u16(7),
                3, when, 7, "Trail X", u16(7),
                130, when, 5, "Ultra", u16(9),
                129, u32(System.currentTimeMillis() / 1000 - 65), 4, "Mont", u16(8)));

        String shown = texts(feed.getView());
        assertTrue(shown, shown.contains("Ana wants to be your friend"));
        assertTrue(shown, shown.contains("You checked in to the race Trail X"));
        assertTrue(shown, shown.contains("You took part in the race Ultra"));
        // the check-in replaces the announcement of the same race
        assertFalse(shown, shown.contains("Upcoming race"));
        // a race under way shows the time since its start
        assertTrue(shown, shown.contains("Race in progress: Mont\n00:01:0"));

        RecyclerView list = feed.getView().findViewById(R.id.feed_RecyclerView);
        // Row 0 is Ana's invite, and tapping it opens the friends screen.
        list.getChildAt(0).performClick();
        assertEquals(Friends_Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrCutFeedsAndSigningOut() throws Exception {
        MainMenu_Activity menu = openMenu(server);
        FeedFragment feed = openFeed(menu);
        // A reply of only the type byte 66 carries no records.
        server.reply(66);
        assertTrue(texts(feed.getView()).contains("Nothing new yet"));

        menu.onBackPressed();
        feed = openFeed(menu);
        // the second record ends inside its name: the first is kept
        server.reply(bytes(66, friendInvite, 1, when, 9, "Hil"));
        String shown = texts(feed.getView());
        assertTrue(shown, shown.contains("Ana wants to be your friend"));
        // Exactly one row survives: the cut record is dropped rather than shown with a partial
        // name.
        assertEquals(1, feed.feedAdapter.getItemCount());

        // Signing out through the tier state manager switches the open feed to its sign-in prompt
        // once the main looper runs the change.
        TierStateManager.getInstance().signOut(false);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(feed.getView()).contains("Sign in to see your feed"));
    }
}
