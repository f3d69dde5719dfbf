/*
 * Checks that the races list renders each race from the server, that tapping a row opens that
 * race's information, and that a quick return reuses the loaded list. openRaces answers the list
 * request with the records built by race.
 */
package app.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.openRaces;
import static testsupport.MenuFixtures.race;
import static testsupport.MenuFixtures.shown;
import static testsupport.MenuFixtures.tapRow;
import static testsupport.MenuFixtures.texts;

import app.race.info.RaceInfoFragment;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class RacesFragmentTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    private final FakeServer server = session.server;

    @Test
    public void racesAreListedAndOpenTheirInformation() throws Exception {
        MainMenu_Activity menu = openMenu(server);
        RacesFragment races = openRaces(menu, server,
                race(5, 1700000000L, "Serra Trail", "PT", 1, 42195),
                race(6, 1700100000L, "Night 10", "ES", 0, 800));

        String shown = texts(races.getView());
        // 42195 is shown as 42km and 800 as 800m. Type 1 gives the Trail running label while 0
        // leaves it empty, and the codes PT and ES become country names.
        assertTrue(shown, shown.contains("Serra Trail\nPortugal · 42km · Trail running\n"));
        assertTrue(shown, shown.contains("Night 10\nSpain · 800m · \n"));

        // Row index 1 is the second race, Night 10.
        tapRow(races, R.id.races_RecyclerView, 1);
        assertEquals("Night 10", ((RaceInfoFragment) shown(menu)).race.name);

        // back within 30 s: the list comes from memory, without asking the server again
        menu.onBackPressed();
        shown = texts(shown(menu).getView());
        assertTrue(shown, shown.contains("Serra Trail"));
        // raceLoadDialog staying null shows that no new load was started on the way back.
        assertNull(races.raceLoadDialog);
    }
}
