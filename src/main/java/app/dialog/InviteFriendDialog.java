/*
 * Invites friends by email and shows the invites already sent. onUpdate sends a list request,
 * InviteEmailClickListener sends an add request, and onMessageReceived takes the replies from
 * UdpClient, with which the dialog is registered only between onResume and onPause. Each request
 * goes through the one TransferSession held in pendingRequest, which is closed before the next is
 * made. Add requests carry a one-byte sequence, and the email waits in pendingEmails under that
 * sequence until the matching reply arrives. Invalid input makes the email field blink red through
 * highlightEmailField, EmailFieldResetTask and resetHandler.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.device.packet.UdpClient;
import app.feed.SentInvite;
import app.feed.SentInviteAdapter;
import app.tier.state.TierStateManager;
import app.tracking.state.TrackingState;
import app.udp.callback.MessageListener;

import java.util.ArrayList;
import java.util.Iterator;

public class InviteFriendDialog extends BaseDialogFragment implements MessageListener, SentInviteAdapter.AdapterListener {

    /**
     * Shown only when the last list reply held at least one invite.
     */
    public LinearLayout outgoingRequestsLayout;

    public SentInviteAdapter friendRequestsAdapter;

    public EditText emailEditText;

    /**
     * Non-null while a blink of the email field is scheduled; it is cleared when the blink ends,
     * in onPause, or by markEmailInvalid before a new blink starts.
     */
    public Handler resetHandler;
    /**
     * Background and text colour of the email field as they were before the red tint; they are
     * restored after each flash, and highlightEmailField captures them again every time it runs.
     */
    public Drawable defaultBackground;
    public int defaultTextColor;
    /**
     * Flashes still to start; markEmailInvalid sets it to 4, and each highlightEmailField that
     * schedules a reset takes one off.
     */
    public int errorCountdown;

    /**
     * Replaced by a new list on each list reply, so friendRequestsAdapter.entries has to be
     * reassigned; the click listener reads its size and emails.
     */
    public ArrayList<SentInvite> friendRequests = new ArrayList<SentInvite>();
    /**
     * Emails of add requests awaiting a reply, keyed by the sequence byte the request carried; an
     * entry is removed when its reply is accepted.
     */
    public SparseArray<String> pendingEmails = new SparseArray<String>();

    /**
     * The single TransferSession in flight; each new request closes the previous one first.
     */
    public TransferSession pendingRequest;
    /**
     * Sequence for the next add request, kept in 0 to 255; InviteEmailClickListener increments and
     * wraps it after each send.
     */
    public int requestSequence = 0;

    /**
     * Dismissed and cleared when this dialog pauses.
     */
    public ConfirmDialog parentDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BaseDialogFragment.onCreateView applies this to the dialog, including outside touches.
        cancelable = true;

        androidx.appcompat.app.AlertDialog.Builder
                builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.muvn_dialog_theme);
        // The cast requires context to be an AppCompatActivity; context is set in
        // BaseDialogFragment.onAttach, which runs before onCreateDialog.
        View containerView = ((androidx.appcompat.app.AppCompatActivity) context).getLayoutInflater().inflate(R.layout.dialog_invite_friend, null);
        builder.setView(containerView);

        outgoingRequestsLayout = (LinearLayout) containerView.findViewById(R.id.outgoingFriendRequests_LinearLayout);

        emailEditText = containerView.findViewById(R.id.email_EditText);

        View.OnClickListener emailClickListener;
        View friendButton = containerView.findViewById(R.id.requestFriend_Button);
        emailClickListener = new InviteEmailClickListener(this);

        friendButton.setOnClickListener(emailClickListener);

        RecyclerView friendRequestsRecyclerView = containerView.findViewById(R.id.friendRequests_RecyclerView);
        friendRequestsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        androidx.recyclerview.widget.DividerItemDecoration itemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        friendRequestsRecyclerView.addItemDecoration(itemDecoration);
        // The adapter starts on the empty list the field was created with; list replies swap in
        // new lists.
        friendRequestsAdapter = new SentInviteAdapter(friendRequests, this);
        friendRequestsRecyclerView.setAdapter(friendRequestsAdapter);

        return builder.create();
    }

    /**
     * Starts a fresh four-flash blink. If a blink is running, its callbacks are dropped and the
     * field is restored first, so highlightEmailField does not save the red tint as the default.
     */
    public final void markEmailInvalid() {
        if (resetHandler != null) {
            resetHandler.removeCallbacksAndMessages(null);
            resetHandler = null;
            emailEditText.setBackground(defaultBackground);
            emailEditText.setTextColor(defaultTextColor);
        }
        errorCountdown = 4;
        highlightEmailField();
    }

    public final void cancelPendingRequest() {

        if (pendingRequest != null) {
            pendingRequest.close();
            pendingRequest = null;
        }

    }

    public final void highlightEmailField() {
        // The background is copied through its constant state before mutate() tints it, which
        // gives a separate drawable to restore later.
        defaultBackground = emailEditText.getBackground().getConstantState().newDrawable();
        defaultTextColor = emailEditText.getCurrentTextColor();
        emailEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.errorHighlight), PorterDuff.Mode.SRC_ATOP);
        emailEditText.setTextColor(getResources().getColor(R.color.errorHighlight));
        // Trace from markEmailInvalid: flashes start with errorCountdown at 4, 3, 2 and 1, each
        // red for 250 ms and followed by 250 ms restored; the reset after the flash that brought
        // it to 0 ends the chain and clears resetHandler.
        if (errorCountdown > 0) {
            errorCountdown--;
            resetHandler = new Handler();
            resetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    emailEditText.setBackground(defaultBackground);
                    emailEditText.setTextColor(defaultTextColor);
                    if (errorCountdown > 0) {
                        resetHandler = new Handler();
                        // EmailFieldResetTask calls highlightEmailField again, which starts the
                        // next flash.
                        resetHandler.postDelayed(new EmailFieldResetTask(InviteFriendDialog.this), 250);
                    } else {
                        resetHandler.removeCallbacksAndMessages(null);
                        resetHandler = null;
                    }
                }
            }, 250);
        } else {
            resetHandler.removeCallbacksAndMessages(null);
            resetHandler = null;
        }

    }

    /**
     * Sends a 13-byte list request (0x11, then the 12-byte tier payload) with an empty label and a
     * null listener, replacing any pending request; without tier data the dialog is dismissed
     * instead.
     */
    @Override
    public void onUpdate() {
        // only send when the current user's tier data is available
        if (TierStateManager.getInstance().hasTierData()) {
            // packet structure:
            // 1 - byte - protocol id
            // 12 - 12 bytes - tier payload
            byte[] payload = new byte[13];
            payload[0] = MapUtils.intToBytes(0x11)[0];
            System.arraycopy(TierStateManager.getInstance().getPayload(), 0, payload, 1, 12);
            // send request
            cancelPendingRequest();
            pendingRequest = new TransferSession(context, "", payload, 3, 1500L, 1000L, null, 0, false);
        } else
            dismissSafely();
    }

    @Override
    public void onPause() {
        // super.onPause sets paused.
        super.onPause();
        // Unregistered so no replies reach this dialog while it is paused; onResume registers it again.
        UdpClient.getInstance().unregister(this);
        // Closing the session here keeps a request from running on past the pause.
        cancelPendingRequest();

        if (resetHandler != null) {
            resetHandler.removeCallbacksAndMessages(null);
            resetHandler = null;
        }

        // Any dialog stored in parentDialog is dismissed along with the pause, and the reference
        // is dropped.
        if (parentDialog != null) {
            parentDialog.dismissSafely();
            parentDialog = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        UdpClient.getInstance().register(this);
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Replies are ignored until onResume clears paused.
        if (paused)
            return;

        int offset = 0;

        switch (msg.what) {
            case 0x10:
                // Each reply case first cancels the pending session, then calls dismissDialog on
                // it once the reply has been applied.
                if (pendingRequest != null) pendingRequest.cancel();

                Bundle lastBundle = msg.getData();
                byte[] rawData = lastBundle.getByteArray("rawData");

                offset = 0;
                // The first byte is the entry count; arg1 bounds how many bytes may be read.
                int requests = MapUtils.readUnsignedByte(rawData, offset);
                offset++;

                friendRequests = new ArrayList<SentInvite>();
                // each entry: 4-byte id, 1-byte email length, email bytes
                for (int i = 0; i < requests; i++) {
                    // Each check ends the loop when the next field would run past arg1, keeping
                    // the entries already read. For example, with arg1 at 20, an entry starting at
                    // offset 1 with a 10-character email ends at byte 16 and is kept, while a
                    // second entry reads its 4-byte id and then stops at its length byte.
                    if (offset + 4 > msg.arg1) break;

                    long id = MapUtils.readUnsignedIntOr(rawData, offset, 0);
                    offset += 4;

                    if (offset + 1 > msg.arg1) break;
                    int emailSize = MapUtils.readUnsignedByte(rawData, offset);
                    offset++;

                    if (offset + emailSize > msg.arg1) break;
                    String email = MapUtils.readString(rawData, offset, emailSize);
                    offset += emailSize;

                    friendRequests.add(new SentInvite(id, email));
                }
                // sentInviteCount always follows the size of the list just shown.
                TrackingState.sentInviteCount = friendRequests.size();
                if (TrackingState.sentInviteCount > 0)
                    outgoingRequestsLayout.setVisibility(View.VISIBLE);
                else
                    outgoingRequestsLayout.setVisibility(View.GONE);

                // The adapter still holds the previous list, so the new one is assigned before
                // notifying.
                friendRequestsAdapter.entries = friendRequests;
                friendRequestsAdapter.notifyDataSetChanged();

                if (pendingRequest != null) pendingRequest.dismissDialog();
                break;
            case 0x12:
                if (pendingRequest != null) pendingRequest.cancel();

                lastBundle = msg.getData();
                rawData = lastBundle.getByteArray("rawData");

                // The reply's first four bytes are the id of the removed invite; only the first
                // listed invite with that id is dropped.
                long id = MapUtils.readUnsignedInt(rawData, 0);

                boolean remove = false;
                Iterator<SentInvite> it = friendRequests.iterator();
                while (it.hasNext()) {
                    SentInvite friend = it.next();

                    if (friend.id == id) {
                        remove = true;
                        it.remove();
                        break;
                    }
                }
                if (remove) {
                    friendRequestsAdapter.notifyDataSetChanged();
                    TrackingState.sentInviteCount = friendRequests.size();
                }

                // Shown whether or not a listed invite matched the id.
                Toast.makeText(context, getString(R.string.invite_friend_invite_remove_completed), Toast.LENGTH_SHORT).show();

                if (pendingRequest != null) pendingRequest.dismissDialog();
                break;
            case 0x11:
                if (pendingRequest != null) pendingRequest.cancel();

                lastBundle = msg.getData();
                rawData = lastBundle.getByteArray("rawData");

                offset = 0;

                // arg2 is the reply status: 0 is handled as success, each value from 1 to 4 picks
                // an error toast, and any other value shows none.
                if (msg.arg2 == 0) {
                    // success

                    int seq = MapUtils.readUnsignedByteOr(rawData, offset, 0);
                    // The check below accepts only the latest add request. requestSequence was
                    // incremented after that request was sent, so (requestSequence + 255) & 0xFF
                    // is the counter minus one modulo 256; after sending 255 the counter is 0, and
                    // 255 matches.
                    offset++;

                    // check if we can accept the sequence number
                    if (seq == ((requestSequence + 255) & 0xFF)) {

                        id = MapUtils.readUnsignedIntOr(rawData, offset, 0);
                        offset += 4;

                        // The stored email is taken out, so a repeated reply with the same
                        // sequence finds nothing and shows the error toast.
                        String email = pendingEmails.get(seq);
                        pendingEmails.remove(seq);

                        if (email == null || email.isEmpty()) {
                            Toast.makeText(context, getString(R.string.invite_friend_invite_adding_error), Toast.LENGTH_LONG).show();
                        } else {

                            SentInvite invite = new SentInvite(id, email);
                            // Here remove means the email is not yet listed; a duplicate is not
                            // added and shows the error toast.
                            remove = true;
                            for (SentInvite friend : friendRequests) {
                                if (friend.email.equals(invite.email)) {
                                    remove = false;
                                    break;
                                }
                            }
                            if (remove) {
                                friendRequests.add(invite);

                                friendRequestsAdapter.notifyDataSetChanged();
                            }

                            if (remove)
                                Toast.makeText(context, getString(R.string.invite_friend_invite_adding_completed), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, getString(R.string.invite_friend_invite_adding_error), Toast.LENGTH_LONG).show();
                        }
                        // The dialog closes after any reply with a matching sequence, whether the
                        // invite was added or not.
                        dismissSafely();
                    } else
                        Toast.makeText(context, getString(R.string.invite_friend_invite_adding_error), Toast.LENGTH_LONG).show();
                    // Kept in step with the list even when nothing was added.
                    TrackingState.sentInviteCount = friendRequests.size();
                } else if (msg.arg2 == 1 || msg.arg2 == 2) {
                    Toast.makeText(context, getString(R.string.invite_friend_invite_adding_error_wrong_email), Toast.LENGTH_LONG).show();
                } else if (msg.arg2 == 3) {
                    Toast.makeText(context, getString(R.string.invite_friend_invite_adding_error_too_many_requests), Toast.LENGTH_LONG).show();
                } else if (msg.arg2 == 4) {
                    Toast.makeText(context, getString(R.string.invite_friend_invite_adding_error_too_many_friends), Toast.LENGTH_LONG).show();
                }
                // Runs for every status, after any toast.
                if (pendingRequest != null) pendingRequest.dismissDialog();
                break;
        }
    }

}
