/*
 * Robolectric tests for the athlete login screen reached through a race's participate button,
 * talking to a fake server. freshState caches race 5's track, so participate goes straight to the
 * login screen. enter types a number and a code and presses enter. The request opcode is 2 when no
 * user is signed in and 3 when one is. A reply of 1 followed by eight token bytes starts
 * Tracking_Activity. Every login is stored per race and filled back in when the screen opens
 * again.
 */
package app.race.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.openRaces;
import static testsupport.MenuFixtures.race;
import static testsupport.MenuFixtures.settle;
import static testsupport.MenuFixtures.shown;
import static testsupport.MenuFixtures.tapRow;

import android.view.View;
import android.widget.EditText;

import app.cache.CacheDatabase;
import app.feed.RaceInfo;
import app.model.records.BinaryRecord;
import app.model.records.LabeledRecord;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;
import com.privevex.activities.Tracking_Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class RaceLoginFragmentTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    private final FakeServer server = session.server;
    private MainMenu_Activity menu;

    /**
     * The cached track row holds race id 5, a three-byte payload and the current time.
     */
    @Before
    public void freshState() {
        // the race's track was fetched before, so participating needs no download
        CacheDatabase.getDatabase(RuntimeEnvironment.getApplication()).trackDao()
                .insert(new BinaryRecord(5, new byte[]{1, 2, 3}, System.currentTimeMillis()));
    }

    /**
     * Relies on the race having been opened before, since it only presses participate and casts
     * whatever fragment is shown.
     */
    private RaceLoginFragment participate() throws Exception {
        menu.findViewById(R.id.participateRace_Button).performClick();
        return (RaceLoginFragment) shown(menu);
    }

    private void enter(RaceLoginFragment login, String number, String code) throws Exception {
        Thread.sleep(600); // taps closer than half a second apart are dropped (ClickThrottle)
        login.numberEdit.setText(number);
        login.codeEdit.setText(code);
        menu.findViewById(R.id.enter_Button).performClick();
    }

    @Test
    public void anAthleteLogsInToTrackingAndIsRememberedForTheRace() throws Exception {
        menu = openMenu(server);
        tapRow(openRaces(menu, server, race(5, 1700000000L, "Serra Trail", "PT", 1, 42195)), R.id.races_RecyclerView, 0);
        RaceLoginFragment login = participate();
        // Without a signed-in user the screen shows the not-signed-in notice and keeps it visible.
        assertEquals(menu.getString(R.string.athlete_login_not_signed_in), login.notLoggedInText.getText().toString());
        assertEquals(View.VISIBLE, login.notLoggedInText.getVisibility());
        enter(login, "112", "ab12");

        // not signed in: 13 bytes of race id, not-early flag, number and code, zero-padded
        assertArrayEquals(new byte[]{2, 5, 0, 0, '1', '1', '2', 0, 0, 'A', 'B', '1', '2'}, server.expect(2));
        // Reply 1 followed by eight bytes is a successful login, and those eight bytes become the
        // athleteToken extra.
        server.reply(1, 1, 2, 3, 4, 5, 6, 7, 8);
        settle();

        ShadowActivity.IntentForResult tracking = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Tracking_Activity.class.getName(), tracking.intent.getComponent().getClassName());
        // The tracking activity is started for a result with user type 2, the race as a
        // parcelable, and the token.
        assertEquals(2, tracking.intent.getIntExtra("userType", 0));
        assertEquals("Serra Trail", ((RaceInfo) tracking.intent.getParcelableExtra("race")).name);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, tracking.intent.getByteArrayExtra("athleteToken"));
        LabeledRecord kept = CacheDatabase.getDatabase(menu).loginDao().findLatestByRaceId(5);
        // The stored login keeps the number as typed and the code in the upper-case form it was
        // sent in.
        assertEquals(Arrays.asList("112", "AB12"), Arrays.asList(kept.name, kept.tag));

        // Going back and participating again reopens the form, which is filled from the latest
        // login stored for race 5.
        menu.onBackPressed();
        RaceLoginFragment again = participate();
        assertEquals("112", again.numberEdit.getText().toString());
        assertEquals("AB12", again.codeEdit.getText().toString());
    }

    @Test
    public void missingFieldsWrongCodesAndCheckIn() throws Exception {
        // With a signed-in user the login uses opcode 3 instead of 2.
        MenuFixtures.signIn("Rita", 0, 60);
        menu = openMenu(server);
        tapRow(openRaces(menu, server, race(5, 1700000000L, "Serra Trail", "PT", 1, 42195)), R.id.races_RecyclerView, 0);
        RaceLoginFragment login = participate();

        // An empty code is not sent; the code field's text turns the error colour instead.
        enter(login, "112", "");
        EditText code = login.codeEdit;
        assertEquals(menu.getResources().getColor(R.color.errorHighlight), code.getCurrentTextColor());

        enter(login, "112", "ab12");
        byte[] signedIn = server.expect(3);
        // The signed-in request is 25 bytes, twelve more than the anonymous one, and its last
        // twelve bytes must equal the pinned sequence.
        assertEquals(25, signedIn.length);
        assertArrayEquals(new byte[]{4, 3, 2, 1, 5, 6, 7, 8, 9, 10, 11, 12}, Arrays.copyOfRange(signedIn, 13, 25));
        // A lone 1 with no token is a rejected login and gives the wrong-credentials toast.
        server.reply(1);
        settle();
        assertEquals(menu.getString(R.string.athlete_login_wrong), ShadowToast.getTextOfLatestToast());

        enter(login, "112", "ab13");
        server.expect(3);
        // Reply 1, 0 gives the check-in toast, returns to the info screen and still stores the new
        // code.
        server.reply(1, 0);
        settle();
        assertEquals(menu.getString(R.string.athlete_checkin_dialog_title), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(menu) instanceof RaceInfoFragment);
        assertEquals("AB13", CacheDatabase.getDatabase(menu).loginDao().findLatestByRaceId(5).tag);
    }
}
