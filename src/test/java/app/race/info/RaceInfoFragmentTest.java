/*
 * Robolectric tests that drive the main menu against a fake server into one race's info screen,
 * then check what that screen shows and how its track fetches end. openSerraTrail lists a single
 * race with id 5, taps its row, consumes the details request and returns the screen. Each test
 * then answers with a crafted details reply and presses one of the track buttons. For the track,
 * the screen sends request 65, and the 58 reply either opens the login screen and caches the track
 * or leaves a toast.
 */
package app.race.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.MenuFixtures.bytes;
import static testsupport.MenuFixtures.openMenu;
import static testsupport.MenuFixtures.openRaces;
import static testsupport.MenuFixtures.race;
import static testsupport.MenuFixtures.settle;
import static testsupport.MenuFixtures.shown;
import static testsupport.MenuFixtures.tapRow;
import static testsupport.MenuFixtures.texts;
import static testsupport.MenuFixtures.u16;
import static testsupport.MenuFixtures.u32;

import app.cache.CacheDatabase;

import com.privevex.R;
import com.privevex.activities.MainMenu_Activity;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.MenuFixtures;

@RunWith(RobolectricTestRunner.class)
public class RaceInfoFragmentTest {

    @Rule
    public final MenuFixtures.Session session = new MenuFixtures.Session();
    private final FakeServer server = session.server;
    private MainMenu_Activity menu;

    private RaceInfoFragment openSerraTrail() throws Exception {
        menu = openMenu(server);
        tapRow(openRaces(menu, server, race(5, 1700000000L, "Serra Trail", "PT", 1, 42195)), R.id.races_RecyclerView, 0);
        // The details request is opcode 27 followed by race id 5 as two bytes, low byte first.
        assertArrayEquals(new byte[]{27, 5, 0}, server.expect(27));
        return (RaceInfoFragment) shown(menu);
    }

    private static int[] details(int id) {
        return bytes(26, u16(id), 5, "Hilly", 13, "trail.example", 17, "run@trail.example",
                u16(2100), u16(2000), u16(300), u16(120), u32(1700003600L), u32(1700010000L));
    }

    @Test
    public void detailsShowAndParticipatingFetchesAndKeepsTheTrack() throws Exception {
        RaceInfoFragment info = openSerraTrail();
        server.reply(details(5));
        String shown = texts(info.getView());
        for (String line : new String[]{"Serra Trail", "Country: Portugal", "Category: Trail running", "Hilly",
                "Website: trail.example", "E-mail: run@trail.example", "Elevation gain: 2100 m",
                "Elevation loss: 2000 m", "Athletes: 300", "Tracked athletes: 120", "Closes at 2023-11-1"}) {
            assertTrue(line + " in " + shown, shown.contains(line));
        }

        menu.findViewById(R.id.participateRace_Button).performClick();
        // the track is asked for by race id with the race bit set
        assertArrayEquals(new byte[]{65, 5, 0, 0, (byte) 0x80}, server.expect(65));
        // Reply 58 gives the unpacked size 8 in three bytes, then the deflated track, and the
        // cache must end up holding the inflated bytes.
        byte[] track = {1, 2, 3, 4, 5, 6, 7, 8};
        server.reply(bytes(58, 8, 0, 0, deflate(track)));
        // Participating goes on to the login screen for the same race the info screen held.
        assertEquals(info.race, ((RaceLoginFragment) shown(menu)).race);
        assertArrayEquals(track, CacheDatabase.getDatabase(menu).trackDao().findByRaceId(5).payload);
    }

    @Test
    public void otherRacesDetailsAndMissingOrBrokenTracks() throws Exception {
        RaceInfoFragment info = openSerraTrail();
        // Details for race 6 arrive while race 5 is open, so the screen must not show them and
        // "Hilly" stays absent.
        server.reply(details(6));
        assertFalse(texts(info.getView()).contains("Hilly"));

        menu.findViewById(R.id.viewTrack_Button).performClick();
        server.expect(65);
        // A bare 58 with no size or data means the race has no track.
        server.reply(58);
        settle();
        assertEquals(menu.getString(R.string.no_path_for_this_event), ShadowToast.getTextOfLatestToast());

        menu.findViewById(R.id.downloadTrack_Button).performClick();
        server.expect(65);
        // The size says 8 but the three bytes are no deflate stream, so loading fails and the info
        // screen stays.
        server.reply(58, 8, 0, 0, 1, 2, 3);
        settle();
        assertEquals(menu.getString(R.string.path_loading_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(menu) instanceof RaceInfoFragment);
    }

    /**
     * Deflates data with DeflaterOutputStream's default zlib format and widens each byte to
     * 0..255, so a packed byte of -1 becomes 255 and fits the int arguments of bytes().
     */
    private static int[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream finishes the deflater, so the final block is written before
        // toByteArray reads the buffer.
        try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
            zip.write(data);
        }
        byte[] packed = out.toByteArray();
        int[] result = new int[packed.length];
        for (int i = 0; i < packed.length; i++) {
            result[i] = packed[i] & 0xFF;
        }
        return result;
    }
}
