/*
 * Exercises the friends screen against a fake server. On open, the screen asks for the list
 * version with code 22, fetches the full list with 23 only when that version differs from the
 * cached TrackingState one, and then fetches incoming requests with 16. Accepting (21), declining
 * (20) and unfriending (24) each send a 17-byte request ending in a 4-byte little-endian friend
 * id. The reply then updates both lists, the empty notice and the static request count.
 * TrackingState is static, so the fixtures sign in before each test and sign out after it, and
 * confirm dialogs are found by the shared GenericBinaryDialog tag.
 */
package com.privevex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static testsupport.FriendsFixtures.packet;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.device.packet.TransferSession;
import app.feed.FriendEntry;
import app.tracking.state.TrackingState;

import com.privevex.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import testsupport.FakeServer;
import testsupport.FriendsFixtures;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    /**
     * JUnit creates one test instance per test method, so each test gets its own server, which
     * stopServer closes.
     */
    private final FakeServer server = new FakeServer();

    public FriendsActivityTest() throws Exception {
    }

    @Before
    public void signIn() {
        FriendsFixtures.signIn();
    }

    @After
    public void stopServer() {
        server.close();
        FriendsFixtures.signOut();
    }

    private static View row(Friends_Activity friends, int list, int position) {
        return FriendsFixtures.row(friends.findViewById(list), position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int count(Friends_Activity friends, int list) {
        return ((RecyclerView) friends.findViewById(list)).getAdapter().getItemCount();
    }

    /**
     * Clicks a button of the confirm dialog found by its fragment tag, then idles so the click's
     * posted work, and any request it starts, run before the caller continues.
     */
    private static void answer(Friends_Activity friends, int button) {
        DialogFragment dialog = (DialogFragment) friends.getSupportFragmentManager().findFragmentByTag("GenericBinaryDialog");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen with Ana (id 9) as the known friend list and Rui's request (id 30) fetched. */
    private Friends_Activity openWithRequestFromRui() throws Exception {
        // The cached version is set to 5 before the screen opens, so the server's version-5 answer
        // counts as unchanged. The open then skips the 23 fetch and keeps the one cached friend.
        TrackingState.friendListVersion = 5;
        TrackingState.friends.add(new FriendEntry(9, "ana@mail.pt", "Ana"));
        Friends_Activity friends = Robolectric.buildActivity(Friends_Activity.class).setup().get();
        server.expect(22);
        server.reply(21, 5, 0, 1);
        server.expect(16);
        // packet builds the reply from the listed numbers, longs and strings; here it holds one
        // request, with id 30.
        server.reply(packet(15, 1, 30L, "rui@mail.pt", "Rui"));
        return friends;
    }

    @Test
    public void friendsAndIncomingRequestsAreFetchedAndShown() throws Exception {
        Friends_Activity friends = Robolectric.buildActivity(Friends_Activity.class).setup().get();
        // The first request is code 22 followed by the 12 payload bytes, here 1 to 12.
        assertArrayEquals(new byte[]{22, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, server.expect(22));
        // the list changed on the server (version 5)
        server.reply(21, 5, 0, 1);
        // The full-list request is only 13 bytes: the code plus the payload.
        assertEquals(13, server.expect(23).length);
        server.reply(packet(22, 0, 1, 2, 7L, "bea@mail.pt", "Bea", 9L, "ana@mail.pt", "Ana"));
        server.expect(16);
        server.reply(packet(15, 1, 30L, "rui@mail.pt", "Rui"));

        // The reply lists id 7 before id 9, yet the first row shows id 9's name and address, so
        // rows do not follow reply order.
        assertEquals(2, count(friends, R.id.friends_RecyclerView));
        assertEquals("Ana", text(row(friends, R.id.friends_RecyclerView, 0), R.id.name_TextView));
        assertEquals("ana@mail.pt", text(row(friends, R.id.friends_RecyclerView, 0), R.id.email_TextView));
        // With friends present the empty notice is gone, and the one pending request makes the
        // incoming section visible.
        assertEquals(View.GONE, friends.findViewById(R.id.noFriends_TextView).getVisibility());
        assertEquals(View.VISIBLE, friends.findViewById(R.id.incomingFriendRequests_LinearLayout).getVisibility());
        assertEquals("Rui", text(row(friends, R.id.friendRequests_RecyclerView, 0), R.id.name_TextView));
        assertEquals("rui@mail.pt", text(row(friends, R.id.friendRequests_RecyclerView, 0), R.id.email_TextView));
    }

    @Test
    public void refreshRulesUnchangedListTruncatedRequestsTimeoutAndRecentFetch() throws Exception {
        Friends_Activity friends = openWithRequestFromRui();
        // unchanged version: no 23, the cached list stays
        assertEquals(1, count(friends, R.id.friends_RecyclerView));
        // The fetched request is also counted in static TrackingState, not only in the adapter.
        assertEquals(1, TrackingState.incomingRequestCount);

        // a cut-off second request is dropped, the complete one kept
        friends.fetchFriendList();
        server.expect(16);
        // The count says 2, but the second record stops after its id and one number. The complete
        // first record is kept and the rest dropped, which leaves both counts at 1.
        server.reply(packet(15, 2, 30L, "rui@mail.pt", "Rui", 31L, 40));
        assertEquals(1, count(friends, R.id.friendRequests_RecyclerView));
        assertEquals(1, TrackingState.incomingRequestCount);

        // no answer at all: three tries, then the timeout toast
        TrackingState.friendsSyncTime = 0L;
        // A zero sync time makes onUpdate treat the list as stale and send a new 22. With no
        // reply, 5 s of looper time reach the timeout toast.
        friends.onUpdate();
        server.expect(22);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(friends.getString(R.string.manage_friends_retrieve_timeout), ShadowToast.getTextOfLatestToast());

        // fetched less than 5 s ago: nothing is asked again
        TrackingState.friendsSyncTime = System.currentTimeMillis();
        // The sync time is now, inside the 5 s window. pendingTask is cleared first, so the null
        // check proves that onUpdate started nothing, rather than finding the earlier task.
        friends.pendingTask = null;
        friends.onUpdate();
        assertNull(friends.pendingTask);
    }

    @Test
    public void acceptingARequestMovesItToTheFriends() throws Exception {
        Friends_Activity friends = openWithRequestFromRui();
        row(friends, R.id.friendRequests_RecyclerView, 0).findViewById(R.id.accept_LinearLayout).performClick();
        byte[] request = server.expect(21);
        // 17 bytes: the code, 12 payload bytes and id 30 as four little-endian bytes.
        assertEquals(17, request.length);
        assertArrayEquals(new byte[]{30, 0, 0, 0}, Arrays.copyOfRange(request, 13, 17));
        // With status 0 in the code-20 reply, the accepted toast shows, the incoming section
        // hides, and the new friend is added after the cached one, at row 1.
        server.reply(packet(20, 0, 30L));

        assertEquals(friends.getString(R.string.accept_friend_request_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, friends.findViewById(R.id.incomingFriendRequests_LinearLayout).getVisibility());
        assertEquals(2, count(friends, R.id.friends_RecyclerView));
        assertEquals("Rui", text(row(friends, R.id.friends_RecyclerView, 1), R.id.name_TextView));
    }

    @Test
    public void acceptingTheFirstFriendHidesTheNoFriendsNotice() throws Exception {
        Friends_Activity friends = Robolectric.buildActivity(Friends_Activity.class).setup().get();
        server.expect(22);
        server.reply(21, 5, 0, 1);
        server.expect(23);
        // An empty full list leaves the empty notice visible until the accept adds the first
        // friend.
        server.reply(packet(22, 0, 1, 0));
        server.expect(16);
        server.reply(packet(15, 1, 30L, "rui@mail.pt", "Rui"));
        assertEquals(View.VISIBLE, friends.findViewById(R.id.noFriends_TextView).getVisibility());
        row(friends, R.id.friendRequests_RecyclerView, 0).findViewById(R.id.accept_LinearLayout).performClick();
        server.expect(21);
        server.reply(packet(20, 0, 30L));
        assertEquals(View.GONE, friends.findViewById(R.id.noFriends_TextView).getVisibility());
        assertEquals("Rui", text(row(friends, R.id.friends_RecyclerView, 0), R.id.name_TextView));
    }

    @Test
    public void acceptRefusedOrUnansweredKeepsTheRequest() throws Exception {
        Friends_Activity friends = openWithRequestFromRui();
        View accept = row(friends, R.id.friendRequests_RecyclerView, 0).findViewById(R.id.accept_LinearLayout);
        accept.performClick();
        server.expect(21);
        // Status 3 and status 4 in the reply each give their own too-many-friends toast, and
        // neither removes the request.
        server.reply(packet(20, 3, 30L));
        assertEquals(friends.getString(R.string.accept_friend_request_error_you_him_many_friends), ShadowToast.getTextOfLatestToast());

        Thread.sleep(600); // the row's click throttle
        accept.performClick();
        server.expect(21);
        server.reply(packet(20, 4, 30L));
        assertEquals(friends.getString(R.string.accept_friend_request_error_you_too_many_friends), ShadowToast.getTextOfLatestToast());

        Thread.sleep(600);
        accept.performClick();
        server.expect(21);
        // With no reply, 4 s of looper time reach the accept timeout, and both lists keep their
        // single entry.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(friends.getString(R.string.accept_friend_accepting_timeout), ShadowToast.getTextOfLatestToast());

        assertEquals(1, count(friends, R.id.friendRequests_RecyclerView));
        assertEquals(1, count(friends, R.id.friends_RecyclerView));
    }

    @Test
    public void decliningARequestAfterConfirmingRemovesIt() throws Exception {
        Friends_Activity friends = openWithRequestFromRui();
        View decline = row(friends, R.id.friendRequests_RecyclerView, 0).findViewById(R.id.remove_LinearLayout);
        // Kept so the test can show that cancelling the decline dialog neither replaces nor clears
        // the running fetch task.
        TransferSession fetch = friends.pendingTask;
        decline.performClick();
        ShadowLooper.idleMainLooper();
        // The decline tap only opens the confirm dialog. The negative button aborts with a toast
        // and sends nothing.
        answer(friends, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(friends.getString(R.string.accept_friend_remove_abort), ShadowToast.getTextOfLatestToast());
        assertSame(fetch, friends.pendingTask);

        Thread.sleep(600);
        decline.performClick();
        ShadowLooper.idleMainLooper();
        answer(friends, DialogInterface.BUTTON_POSITIVE);
        byte[] request = server.expect(20);
        assertArrayEquals(new byte[]{30, 0, 0, 0}, Arrays.copyOfRange(request, 13, 17));
        // The code-19 reply carrying id 30 removes the request, hides the section since none
        // remain, and brings the static count to 0.
        server.reply(packet(19, 30L));

        assertEquals(0, count(friends, R.id.friendRequests_RecyclerView));
        assertEquals(View.GONE, friends.findViewById(R.id.incomingFriendRequests_LinearLayout).getVisibility());
        assertEquals(0, TrackingState.incomingRequestCount);
    }

    @Test
    public void removingAFriendFromTheUnfriendMode() throws Exception {
        Friends_Activity friends = openWithRequestFromRui();
        // The per-row remove control stays hidden until unfriend mode is switched on.
        View removeButton = row(friends, R.id.friends_RecyclerView, 0).findViewById(R.id.remove_LinearLayout);
        assertEquals(View.GONE, removeButton.getVisibility());
        // The first Button child of the toolbar toggles unfriend mode. The row is looked up again
        // after the toggle rather than reusing the earlier view reference.
        toolbarButtons(friends)[0].performClick();
        removeButton = row(friends, R.id.friends_RecyclerView, 0).findViewById(R.id.remove_LinearLayout);
        assertEquals(View.VISIBLE, removeButton.getVisibility());

        removeButton.performClick();
        ShadowLooper.idleMainLooper();
        answer(friends, DialogInterface.BUTTON_POSITIVE);
        // Unfriending sends code 24 with id 9 at bytes 13 to 16. The code-23 reply with that id
        // removes the last friend and brings back the empty notice.
        byte[] request = server.expect(24);
        assertArrayEquals(new byte[]{9, 0, 0, 0}, Arrays.copyOfRange(request, 13, 17));
        server.reply(packet(23, 9L));

        assertEquals(friends.getString(R.string.manage_friends_remove_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(friends, R.id.friends_RecyclerView));
        assertEquals(View.VISIBLE, friends.findViewById(R.id.noFriends_TextView).getVisibility());
    }

    /**
     * Collects the toolbar's Button children, in child order, into a two-slot array. The toolbar
     * must hold at most two buttons, and any unused slot stays null.
     */
    private static Button[] toolbarButtons(Friends_Activity friends) {
        ViewGroup toolbar = friends.findViewById(R.id.toolbar);
        Button[] buttons = new Button[2];
        int found = 0;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Button) {
                buttons[found++] = (Button) toolbar.getChildAt(i);
            }
        }
        return buttons;
    }
}
