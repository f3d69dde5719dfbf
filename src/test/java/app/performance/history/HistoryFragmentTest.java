/*
 * Exercises the event history list against a FakeServer. Setup signs in, opens Personal > History
 * and checks the first page request; each test then answers with a crafted Packet and inspects the
 * RecyclerView, started activities and toasts. The tests cover month headers and paging, opening
 * an event whose data arrives deflated, confirmed removal of other users' and own events, and
 * renaming when the server accepts or refuses. Fixture state is reset both before and after each
 * test.
 */
package app.performance.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.HistoryFixtures.KEY;
import static testsupport.HistoryFixtures.reply;
import static testsupport.HistoryFixtures.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;
import com.privevex.activities.HistoryEntry_Activity;
import com.privevex.activities.MainMenu_Activity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.HistoryFixtures;
import testsupport.HistoryFixtures.Packet;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private final FakeServer server = new FakeServer();
    private MainMenu_Activity menu;
    private HistoryFragment history;
    private RecyclerView list;

    public HistoryFragmentTest() throws Exception {
    }

    @Before
    public void openHistory() throws Exception {
        HistoryFixtures.reset();
        HistoryFixtures.signIn();
        menu = HistoryFixtures.startMenu(server).get();
        history = (HistoryFragment) tap(menu, R.id.personal_TextView, R.id.history_Button);
        list = history.getView().findViewById(R.id.history_RecyclerView);
        // Bytes 1 to 12 of a page request carry KEY and byte 13 the page number: 0 for the first
        // page, and 1 once the last row is shown.
        byte[] request = server.expect(13);
        assertArrayEquals(KEY, Arrays.copyOfRange(request, 1, 13));
        assertEquals(0, request[13]);
    }

    @After
    public void stopServer() {
        server.close();
        HistoryFixtures.reset();
    }

    /** First page: an own run (user 7, event 5) in January 2021, someone else's race (9, 6) in March. */
    private void twoEvents() throws Exception {
        // Each event is written as owner id u32, event id u16, name and start time u32 in seconds.
        // The two times fall in different months, so each event gets its own header.
        reply(server, new Packet(12).u8(0).u32(7).u16(5).str("Run").u32(1610668800L)
                .u32(9).u16(6).str("Race").u32(1615334400L).ints());
    }

    /**
     * Positions count headers too: after twoEvents, 0 and 2 are month headers and 1 and 3 are the
     * Run and Race rows.
     */
    private View row(int position) {
        return HistoryFixtures.row(list, position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsEventsUnderMonthHeadersAndPagesOn() throws Exception {
        twoEvents();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("2021 January", text(0, R.id.date_TextView));
        assertEquals("Run", text(1, R.id.eventName_TextView));
        assertEquals("2021 March", text(2, R.id.date_TextView));
        assertEquals("Race", text(3, R.id.eventName_TextView));
        // only the own event can be renamed
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.edit_RelativeLayout).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.edit_RelativeLayout).getVisibility());
        // showing the last row asks for the next page
        assertEquals(1, server.expect(13)[13]);
    }

    @Test
    public void anEmptyHistorySaysSo() throws Exception {
        // A first page with nothing after the leading zero byte, so no events.
        reply(server, 12, 0);
        assertEquals(View.VISIBLE, history.noHistoryText.getVisibility());
        assertEquals(View.GONE, history.removeButton.getVisibility());
    }

    /** Reply 13: size u24, then deflated ceg 120 m, cel 95 m and 24-byte entries. */
    private static int[] eventData(int entries) {
        Packet plain = new Packet(120).u8(0).u16(95);
        for (int i = 0; i < entries; i++) {
            // Entry times step by 60 from 1000, and the 20 zero bytes after each u32 fill it out
            // to the 24-byte entry.
            plain.u32(1000 + 60 * i).bytes(new byte[20]);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(plain.toBytes());
        deflater.finish();
        // A single deflate call writes at most 200 bytes, enough for the one or two entries these
        // tests build; n is the compressed length used to trim the buffer.
        byte[] packed = new byte[200];
        int n = deflater.deflate(packed);
        // The size field holds the uncompressed length, written as a u16 and a zero byte to make
        // up the u24.
        return new Packet(13).u16(plain.toBytes().length).u8(0).bytes(Arrays.copyOf(packed, n)).ints();
    }

    @Test
    public void tappingAnEventFetchesItsDataAndOpensTheEntry() throws Exception {
        twoEvents();
        row(3).performClick();
        byte[] request = server.expect(14);
        // Bytes 13 to 18 are owner 9 as four little-endian bytes and event 6 as two, taken from
        // the tapped Race row.
        assertArrayEquals(new byte[]{9, 0, 0, 0, 6, 0}, Arrays.copyOfRange(request, 13, 19));
        reply(server, eventData(2));

        Intent entry = shadowOf(menu).getNextStartedActivity();
        assertEquals(HistoryEntry_Activity.class.getName(), entry.getComponent().getClassName());
        // ownerId is the tapped event's owner, 9, while userId is 7, the signed-in user who owns
        // the Run.
        assertEquals(9L, entry.getLongExtra("ownerId", 0));
        assertEquals(6, entry.getIntExtra("eventId", 0));
        assertEquals(7L, entry.getLongExtra("userId", 0));
        assertEquals("Race", entry.getStringExtra("eventName"));
        assertEquals(1615334400L, entry.getLongExtra("eventStartTime", 0));
        // cel 95 and the two entries come from the payload eventData(2) deflated.
        assertEquals(95, entry.getIntExtra("cel", 0));
        assertEquals(2, entry.getParcelableArrayListExtra("performanceEntries").size());
    }

    @Test
    public void eventsWithoutUsableDataOpenNothing() throws Exception {
        twoEvents();
        // a single point is no performance to show
        row(1).performClick();
        server.expect(14);
        reply(server, eventData(1));
        assertNull(shadowOf(menu).getNextStartedActivity());
        // a short reply means nothing was saved for the event
        row(3).performClick();
        server.expect(14);
        reply(server, 13, 0, 0);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.manage_events_no_saved_data), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the row's remove control and answers the dialog tagged GenericBinaryDialog with the
     * given button.
     */
    private void remove(int position, int button) {
        row(position).findViewById(R.id.remove_LinearLayout).performClick();
        HistoryFixtures.press(menu, "GenericBinaryDialog", button);
    }

    @Test
    public void removeModeDeletesOthersAndOwnEventsAfterConfirming() throws Exception {
        twoEvents();
        tap(menu, R.id.remove_Button);
        // Remove mode is on once the button's label turns to history_finish.
        assertEquals(menu.getString(R.string.history_finish), history.removeButton.getText().toString());

        // someone else's event goes by owner and event id
        remove(3, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new byte[]{9, 0, 0, 0, 6, 0}, Arrays.copyOfRange(server.expect(33), 13, 19));
        // The Race row and its now empty March header both go, so the count drops from 4 to 2.
        reply(server, 32);
        assertEquals(2, list.getAdapter().getItemCount());

        remove(1, DialogInterface.BUTTON_NEGATIVE);
        // A negative answer shows the abort toast and removes nothing; the later count of 0 after
        // one more removal confirms it.
        assertEquals(menu.getString(R.string.manage_events_delete_abort), ShadowToast.getTextOfLatestToast());

        // an own event goes by event id only
        Thread.sleep(600); // taps closer than 500 ms are dropped
        remove(1, DialogInterface.BUTTON_POSITIVE);
        byte[] request = server.expect(31);
        // 15 bytes: KEY at 1 to 12 and own event id 5 from byte 13, with no owner id, unlike the
        // removal of someone else's event.
        assertEquals(15, request.length);
        assertEquals(5, request[13]);
        reply(server, 30);
        // The Run row and the January header both go, leaving an empty list.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Types a new name for the own run and confirms; returns the name the next rename request carries. */
    private String rename(String name, boolean sent) throws Exception {
        row(1).findViewById(R.id.edit_RelativeLayout).performClick();
        // Idling lets the edit dialog appear before its EditText is looked up.
        ShadowLooper.idleMainLooper();
        ((EditText) HistoryFixtures.dialog(menu, "GenericEditDialog").getDialog().findViewById(R.id.name_EditText)).setText(name);
        HistoryFixtures.press(menu, "GenericEditDialog", DialogInterface.BUTTON_POSITIVE);
        // A name the form refuses is not sent, so there is no request to wait for.
        if (!sent) {
            return null;
        }
        byte[] request = server.expect(88);
        assertEquals(5, request[13]);
        // The name runs from byte 15 to the end of the request, after event id 5 at byte 13.
        return new String(request, 15, request.length - 15, StandardCharsets.UTF_8);
    }

    @Test
    public void renamingAnOwnEventSendsTheNewNameAndShowsIt() throws Exception {
        twoEvents();
        assertEquals("Evening Run", rename("Evening Run", true));
        // Status 1 accepts the rename: the ok toast shows and the row takes the new name.
        reply(server, 83, 1);
        assertEquals(menu.getString(R.string.history_edit_name_message_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Evening Run", text(1, R.id.eventName_TextView));
    }

    @Test
    public void renameRejectsSymbolsAndKeepsTheNameWhenTheServerRefuses() throws Exception {
        twoEvents();
        rename("Run!", false);
        Thread.sleep(600); // taps closer than 500 ms are dropped
        // the first name was never sent
        assertEquals("Morning 5k", rename("Morning 5k", true));
        // Status 0 refuses it: the failed toast shows and the row keeps Run.
        reply(server, 83, 0);
        assertEquals(menu.getString(R.string.history_edit_name_message_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Run", text(1, R.id.eventName_TextView));
    }
}
