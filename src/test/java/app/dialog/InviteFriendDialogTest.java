package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.FriendsFixtures.packet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import app.tracking.state.TrackingState;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

import java.nio.charset.StandardCharsets;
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
public class InviteFriendDialogTest {

    private final FakeServer server = new FakeServer();
    private Friends_Activity friends;

    public InviteFriendDialogTest() throws Exception {
    }

    @Before
    public void signIn() {
        FriendsFixtures.signIn();
        TrackingState.friendsSyncTime = System.currentTimeMillis(); // the friends list is fresh
    }

    @After
    public void stopServer() {
        server.close();
        // Signing out after closing the server keeps the next test from starting signed in.
        FriendsFixtures.signOut();
    }

    /** Opens the friends screen, taps its "add" button and answers the dialog's list request. */
    private InviteFriendDialog openWithSentInvite() throws Exception {
        // setup() takes the activity through create, start and resume, so the toolbar and its
        // buttons exist.
        friends = Robolectric.buildActivity(Friends_Activity.class).setup().get();
        ViewGroup toolbar = friends.findViewById(R.id.toolbar);
        Button add = null;
        // The loop keeps the last Button among the toolbar's direct children, which is taken as
        // the add button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Button) {
                add = (Button) toolbar.getChildAt(i);
            }
        }
        add.performClick();
        // The list request is 13 bytes, the same length as the header that starts request 18
        // below.
        assertEquals(13, server.expect(17).length);
        server.reply(packet(16, 1, 40L, "eva@mail.pt"));
        return friends.requestDialog;
    }

    private void send(InviteFriendDialog dialog, String email) throws Exception {
        dialog.emailEditText.setText(email);
        dialog.getDialog().findViewById(R.id.requestFriend_Button).performClick();
    }

    @Test
    public void invitingByEmailAddsTheSentInvite() throws Exception {
        InviteFriendDialog dialog = openWithSentInvite();
        assertEquals(View.VISIBLE, dialog.outgoingRequestsLayout.getVisibility());
        assertEquals(1, TrackingState.sentInviteCount);

        send(dialog, "joao@mail.pt");
        byte[] request = server.expect(18);
        assertEquals(0, request[13]); // first sequence
        assertEquals(12, request[14]);
        assertEquals("joao@mail.pt", new String(Arrays.copyOfRange(request, 15, request.length), StandardCharsets.UTF_8));
        // A success reply with the new invite's id 41 gives the completed toast and appends the
        // invite after the one to eva.
        server.reply(packet(17, 0, 0, 41L));

        assertEquals(friends.getString(R.string.invite_friend_invite_adding_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, dialog.friendRequests.size());
        assertEquals("joao@mail.pt", dialog.friendRequests.get(1).email);
        // isAdded false means the dialog was dismissed after the success.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void badAddressesAreRejectedBeforeSending() throws Exception {
        InviteFriendDialog dialog = openWithSentInvite();
        // The cases in order: empty, three characters, no address form, a 41-character local part,
        // and the address already pending.
        String[][] cases = {
                {"", friends.getString(R.string.invite_friend_invite_adding_email_empty)},
                {"a@b", friends.getString(R.string.invite_friend_invite_adding_email_too_small)},
                {"not an address", friends.getString(R.string.invite_friend_invite_adding_email_invalid)},
                {"a2345678901234567890123456789012345678901@mail.pt", friends.getString(R.string.invite_friend_invite_adding_email_invalid)},
                {"eva@mail.pt", friends.getString(R.string.invite_friend_invite_adding_email_pending)},
        };
        for (String[] c : cases) {
            send(dialog, c[0]);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // requestSequence still 0 shows none of the five reached the send step, and the dialog
        // stays open.
        assertEquals(0, dialog.requestSequence);
        assertTrue(dialog.isAdded());
    }

    @Test
    public void serverRefusalsAndSilenceKeepTheDialogOpen() throws Exception {
        InviteFriendDialog dialog = openWithSentInvite();
        // Each refusal code maps to its own toast: 1 a wrong address, 3 too many requests, 4 too
        // many friends.
        int[][] refusals = {{1, R.string.invite_friend_invite_adding_error_wrong_email},
                {3, R.string.invite_friend_invite_adding_error_too_many_requests},
                {4, R.string.invite_friend_invite_adding_error_too_many_friends}};
        for (int[] refusal : refusals) {
            send(dialog, "joao@mail.pt");
            server.expect(18);
            server.reply(17, refusal[0], 0);
            assertEquals(friends.getString(refusal[1]), ShadowToast.getTextOfLatestToast());
        }
        // a late success for an older request is not taken
        server.reply(packet(17, 0, 0, 41L));
        // The success reply that the first test accepted now arrives after three more requests
        // went out, so the dialog shows the generic error instead of adding it.
        assertEquals(friends.getString(R.string.invite_friend_invite_adding_error), ShadowToast.getTextOfLatestToast());

        send(dialog, "joao@mail.pt");
        server.expect(18);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds with no reply bring the timeout toast, and friendRequests still holds only
        // eva's invite.
        assertEquals(friends.getString(R.string.invite_friend_invite_adding_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(1, dialog.friendRequests.size());
        assertTrue(dialog.isAdded());
    }
}
