/*
 * Shows two lists in a sized, centred dialog: friends who can still be invited and friends already
 * invited, with a count of invites against maxInvites. Each adapter gets an anonymous listener
 * whose onInvitesChanged swaps a list for its placeholder text and refreshes the count. The caller
 * must fill invitedFriends, invitedList, maxInvites and the dialog size before showing it. On
 * dismissal, when finalSend is false, the hosting activity sends a creation packet over a new
 * TransferSession, finishes, or sets a ready bit, depending on its readyFlags and the tier state.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activities.handlers.FriendsFinderFailedListener;
import app.codec.MapUtils;
import app.device.packet.TransferSession;
import app.feed.FriendEntry;
import app.feed.InviteFriendAdapter;
import app.feed.InvitedToFindMeAdapter;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

import java.util.ArrayList;

public class FriendsFinderDialog extends BaseDialogFragment {
    public FriendsFinderCallback listener;
    public RecyclerView friendsRecycler;
    public RecyclerView invitedRecycler;
    public InviteFriendAdapter friendsAdapter;
    public InvitedToFindMeAdapter invitedAdapter;
    public TextView invitedCountView;
    public TextView noFriendsView;
    public TextView noInvitesView;
    /**
     * Applied to the window in onStart. dialogHeight also sets each list's height.
     */
    public int dialogWidth;
    public int dialogHeight;
    /**
     * Despite its name, this list holds the candidates shown in the upper list. invitedList holds
     * those already invited.
     */
    public ArrayList<FriendEntry> invitedFriends;
    public ArrayList<FriendEntry> invitedList;
    public int maxInvites;
    /**
     * Defaults to true, which makes onDismiss do nothing. Only a caller that sets it to false gets
     * the send, finish or ready-bit handling.
     */
    public boolean finalSend = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        cancelable = true;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.muvn_dialog_theme);
        View layout = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.dialog_friends_finder_who, null);
        dialogBuilder.setView(layout);
        TextView friendsTextView = layout.findViewById(R.id.friends_TextView);
        friendsTextView.setText(getString(R.string.private_event_invite_non_participating_friends));
        invitedCountView = layout.findViewById(R.id.invited_TextView);
        // Fills the count string with invitedList's size and maxInvites, for example 2 and 5. Both
        // must be set before the dialog is built.
        invitedCountView.setText(getString(R.string.friends_finder_invited_friends, invitedList.size(), maxInvites));
        noFriendsView = layout.findViewById(R.id.noFriends_TextView);
        noInvitesView = layout.findViewById(R.id.noInvites_TextView);
        // The callbacks touch friendsRecycler and invitedRecycler, which are assigned later in
        // this method. They therefore work only for changes made after the dialog is built.
        friendsAdapter = new InviteFriendAdapter(invitedFriends, new FriendsListener(this) {
            @Override
            public void onInvitesChanged() {
                // When the last candidate moves away, the candidate list is swapped for its
                // placeholder.
                if (invitedFriends.size() == 0) {
                    noFriendsView.setVisibility(View.VISIBLE);
                    friendsRecycler.setVisibility(View.GONE);
                }
                // A size of exactly 1 marks the first invite, the moment the invited list must
                // replace its empty text. This relies on entries moving one at a time.
                if (invitedList.size() == 1) {
                    noInvitesView.setVisibility(View.GONE);
                    invitedRecycler.setVisibility(View.VISIBLE);
                }
                invitedCountView.setText(getString(R.string.friends_finder_invited_friends, invitedList.size(), maxInvites));
            }
        });
        friendsRecycler = layout.findViewById(R.id.friends_RecyclerView);
        LinearLayoutManager friendsLayoutManager = new LinearLayoutManager(context);
        friendsRecycler.setLayoutManager(friendsLayoutManager);
        DividerItemDecoration friendsDivider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        friendsDivider.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        friendsRecycler.addItemDecoration(friendsDivider);
        friendsRecycler.setAdapter(friendsAdapter);
        ViewGroup.LayoutParams friendsParams = friendsRecycler.getLayoutParams();
        // Each list gets a third of dialogHeight; for example, 900 pixels gives each list 300.
        friendsParams.height = dialogHeight / 3;
        friendsRecycler.setLayoutParams(friendsParams);
        invitedAdapter = new InvitedToFindMeAdapter(invitedList, new InvitedFriendsListener(this) {
            @Override
            public void onInvitesChanged() {
                // Mirror of the candidate callback. A candidate count of exactly 1 means one
                // friend just came back to an empty list, so that list is shown again.
                if (invitedFriends.size() == 1) {
                    noFriendsView.setVisibility(View.GONE);
                    friendsRecycler.setVisibility(View.VISIBLE);
                }
                // When the last invite is removed, the invited list gives way to its placeholder.
                if (invitedList.size() == 0) {
                    noInvitesView.setVisibility(View.VISIBLE);
                    invitedRecycler.setVisibility(View.GONE);
                }
                invitedCountView.setText(getString(R.string.friends_finder_invited_friends, invitedList.size(), maxInvites));
            }
        });
        invitedRecycler = layout.findViewById(R.id.invited_RecyclerView);
        LinearLayoutManager invitedLayoutManager = new LinearLayoutManager(context);
        invitedRecycler.setLayoutManager(invitedLayoutManager);
        DividerItemDecoration invitedDivider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        invitedDivider.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        invitedRecycler.addItemDecoration(invitedDivider);
        invitedRecycler.setAdapter(invitedAdapter);
        ViewGroup.LayoutParams invitedParams = invitedRecycler.getLayoutParams();
        invitedParams.height = dialogHeight / 3;
        invitedRecycler.setLayoutParams(invitedParams);

        // Sets the starting visibility from the initial list sizes. The callbacks only handle
        // later transitions to and from empty.
        if (invitedFriends.size() == 0) {
            noFriendsView.setVisibility(View.VISIBLE);
            friendsRecycler.setVisibility(View.GONE);
        } else {
            noFriendsView.setVisibility(View.GONE);
            friendsRecycler.setVisibility(View.VISIBLE);
        }

        if (invitedList.size() == 0) {
            noInvitesView.setVisibility(View.VISIBLE);
            invitedRecycler.setVisibility(View.GONE);
        } else {
            noInvitesView.setVisibility(View.GONE);
            invitedRecycler.setVisibility(View.VISIBLE);
        }
        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Skipped when finalSend is true. The listener must then be a FriendsFinder_Activity,
        // because it is cast without a check.
        if (!finalSend) {
            FriendsFinder_Activity finderActivity = (FriendsFinder_Activity) listener;
            // With all three ready bits set, an active tier state sends a creation packet; otherwise
            // the activity resets and finishes. Before that, a selection sets ready bit 2.
            if (finderActivity.readyFlags == 7) {
                if (app.tier.state.TierState.getInstance().hasActiveSubscription()) {
                    // Packet: command byte, 12-byte identifier, then 4 bytes per selected friend
                    int friendsLength = finderActivity.selectedEntries.size() * 4;
                    int offset = 13;
                    byte[] packet = new byte[friendsLength + 13];
                    // Takes only the first byte of the array that intToBytes returns.
                    packet[0] = MapUtils.intToBytes(78)[0];
                    // Copies twelve bytes of the tier payload into offsets 1 to 12, right after
                    // the command byte.
                    System.arraycopy(TierStateManager.getInstance().getPayload(), 0, packet, 1, 12);
                    for (FriendEntry friend : finderActivity.selectedEntries) {
                        // Copies the first four bytes of the array that longToBytes returns for
                        // each user id, then advances the write position by four.
                        System.arraycopy(MapUtils.longToBytes(friend.userId), 0, packet, offset, 4);
                        offset += 4;
                    }
                    // Runs while resendSession still holds the previous session, before the field
                    // is replaced by the new one below.
                    finderActivity.cancelResendSession();
                    finderActivity.resendSession = new TransferSession(finderActivity,
                            finderActivity.getString(R.string.friends_finder_creation_starting), packet, 3,
                            1000L, 500L, new FriendsFinderFailedListener(finderActivity), 0, true);
                } else {
                    // Without an active subscription, no packet is sent; the main session is
                    // cancelled and the activity finishes.
                    finderActivity.cancelMainSession();
                    finderActivity.finish();
                }
            } else if (finderActivity.selectedEntries.size() > 0) {
                // An empty selection when not all bits are set leaves the flags unchanged and does
                // nothing.
                finderActivity.markReadyAndCreate(2);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog has started, so the size and centring are applied
        // here rather than in onCreateDialog.
        Window window = getDialog().getWindow();
        window.setLayout(dialogWidth, dialogHeight);
        window.setGravity(Gravity.CENTER);
    }

    public interface FriendsFinderCallback {
    }

    /**
     * Listener of the candidates adapter; its row handlers reach the dialog through it and call
     * onInvitesChanged after moving a friend.
     */
    public abstract static class FriendsListener implements InviteFriendAdapter.InviteFriendListener {
        public final FriendsFinderDialog dialog;

        public FriendsListener(FriendsFinderDialog dialog) {
            this.dialog = dialog;
        }

        public abstract void onInvitesChanged();
    }

    /**
     * Listener of the invited adapter; its row handlers reach the dialog through it and call
     * onInvitesChanged after moving a friend.
     */
    public abstract static class InvitedFriendsListener implements InvitedToFindMeAdapter.InvitedToFindMeListener {
        public final FriendsFinderDialog dialog;

        public InvitedFriendsListener(FriendsFinderDialog dialog) {
            this.dialog = dialog;
        }

        public abstract void onInvitesChanged();
    }
}
