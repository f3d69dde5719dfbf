/*
 * Lets the user choose friends to invite to a private event, using one RecyclerView for friends
 * not yet invited and one for invited friends. The caller fills the public fields before the
 * dialog is shown. onCreateDialog builds the views and sets the title from mode, and the two
 * adapters' listeners toggle the empty-list labels and refresh the invited count against
 * inviteLimit as friends move between the lists. onStart sizes the window, and onDismiss stops the
 * transfer session of the fragment reached through listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privevex.R;

import app.feed.FriendEntry;
import app.feed.FriendRemoveAdapter;
import app.feed.FriendToAddAdapter;
import app.training.menu.InviteDialogListener;

import java.util.ArrayList;

/**
 * friends, invitedFriends, mode, inviteLimit and the window size must be set before onCreateDialog builds the
 * view. A null list throws at size().
 */
public class InviteFriendToEventDialog extends BaseDialogFragment {

    /**
     * inviteLimit is the total shown next to the invited count.
     */
    public int maxInvites, inviteLimit;
    /**
     * 1 and 2 choose the athlete or spectator title; any other value keeps the layout's title.
     */
    public int mode = 0;

    /**
     * Passed to the window in onStart, after super.onStart has run.
     */
    public int dialogWidth, dialogHeight;

    /**
     * The lists the adapters are built on; the size checks here and in both listeners read these
     * same fields.
     */
    public ArrayList<FriendEntry> friends;
    public ArrayList<FriendEntry> invitedFriends;

    public RecyclerView friendsList;
    public RecyclerView invitedList;

    public FriendToAddAdapter friendsAdapter;
    public FriendRemoveAdapter invitedAdapter;

    public TextView titleView;
    public TextView invitedCountView;
    public TextView noInvitesView;

    /**
     * onDismiss casts it to InviteDialogListener, so it must be one, and non-null, before the
     * dialog is dismissed.
     */
    public EventInviteListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BaseDialogFragment.onCreateView applies this, letting back presses and outside touches
        // close the dialog.
        cancelable = true;

        androidx.appcompat.app.AlertDialog.Builder
                builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.muvn_dialog_theme);

        // Get the layout inflater
        LayoutInflater inflater = ((androidx.appcompat.app.AppCompatActivity) context).getLayoutInflater();
        View containerView = inflater.inflate(R.layout.dialog_invite_friend_to_private_event, null);

        builder.setView(containerView);

        switch (mode) {
            case 1:
                ((TextView) containerView.findViewById(R.id.title_TextView)).setText(getString(R.string.private_event_invite_title_athlete));
                break;
            case 2:
                ((TextView) containerView.findViewById(R.id.title_TextView)).setText(getString(R.string.private_event_invite_title_spectator));
                break;
        }

        ((TextView) containerView.findViewById(R.id.friends_TextView)).setText(getString(R.string.private_event_invite_non_participating_friends));
        invitedCountView = (TextView) containerView.findViewById(R.id.invited_TextView);
        // Formats the invited count and inviteLimit into the label, for example 3 invited with a
        // limit of 10.
        invitedCountView.setText(getString(R.string.private_event_invite_participating_friends, invitedFriends.size(), inviteLimit));

        // titleView holds the noFriends label; it is visible only while friends is empty.
        titleView = (TextView) containerView.findViewById(R.id.noFriends_TextView);
        noInvitesView = (TextView) containerView.findViewById(R.id.noInvites_TextView);
        if (friends.size() == 0)
            titleView.setVisibility(View.VISIBLE);
        else
            titleView.setVisibility(View.GONE);

        if (invitedFriends.size() == 0)
            noInvitesView.setVisibility(View.VISIBLE);
        else
            noInvitesView.setVisibility(View.GONE);

        // These callbacks use friendsList, which is assigned just below; they work because they
        // only run after onCreateDialog returns.
        friendsAdapter = new FriendToAddAdapter(friends, new AddFriendListener(this) {
            @Override
            public void onFriendsChanged() {
                // Shows either the no-friends label or the list, never both.
                if (friends.size() == 0) {
                    titleView.setVisibility(View.VISIBLE);
                    friendsList.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.GONE);
                    friendsList.setVisibility(View.VISIBLE);
                }
            }
        });
        friendsList = (RecyclerView) containerView.findViewById(R.id.friends_RecyclerView);
        friendsList.setLayoutManager(new LinearLayoutManager(context));
        androidx.recyclerview.widget.DividerItemDecoration itemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        friendsList.addItemDecoration(itemDecoration);
        friendsList.setAdapter(friendsAdapter);

        // This listener also rewrites the invited count, because that count changes with every
        // move into or out of the invited list.
        invitedAdapter = new FriendRemoveAdapter(invitedFriends, new InvitedListListener(this) {
            @Override
            public void onInvitesChanged() {
                if (invitedFriends.size() == 0) {
                    noInvitesView.setVisibility(View.VISIBLE);
                    invitedList.setVisibility(View.GONE);
                } else {
                    noInvitesView.setVisibility(View.GONE);
                    invitedList.setVisibility(View.VISIBLE);
                }
                // Same text as set in onCreateDialog, refreshed with the new size.
                invitedCountView.setText(getString(R.string.private_event_invite_participating_friends, invitedFriends.size(), inviteLimit));
            }
        });
        invitedList = (RecyclerView) containerView.findViewById(R.id.invited_RecyclerView);
        invitedList.setLayoutManager(new LinearLayoutManager(context));
        androidx.recyclerview.widget.DividerItemDecoration itemDecoration2 = new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        itemDecoration2.setDrawable(getResources().getDrawable(R.drawable.recycler_line_divider));
        invitedList.addItemDecoration(itemDecoration2);
        invitedList.setAdapter(invitedAdapter);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs first; the transfer session is stopped on every dismissal,
        // including a cancel by touching outside.
        super.onDismiss(dialog);

        ((InviteDialogListener) listener).fragment.stopTransferSession();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Size and centring are applied after super.onStart() so they override the layout's defaults.
        Window window = getDialog().getWindow();
        // Window.setLayout takes pixel sizes or WindowManager.LayoutParams constants, so
        // dialogWidth and dialogHeight must be one of these.
        window.setLayout(dialogWidth, dialogHeight);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Declares no methods; the dialog reaches its caller only by casting listener in onDismiss.
     */
    public interface EventInviteListener {

    }

    /**
     * Listener of the candidates adapter; its row handlers reach the dialog through it and call
     * onInvitesChanged (the same as onFriendsChanged) after moving a friend.
     */
    public abstract static class AddFriendListener implements FriendToAddAdapter.FriendListListener {
        public final InviteFriendToEventDialog dialog;

        public AddFriendListener(InviteFriendToEventDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Lets the candidates adapter's row handlers call onInvitesChanged on either listener
         * type; here it only refreshes the visibility of the candidates list.
         */
        public void onInvitesChanged() {
            onFriendsChanged();
        }
    }

    /**
     * Listener of the invited adapter; its row handlers reach the dialog through it and call
     * onInvitesChanged after moving a friend.
     */
    public abstract static class InvitedListListener implements FriendRemoveAdapter.FriendRemoveListener {
        public final InviteFriendToEventDialog dialog;

        public InvitedListListener(InviteFriendToEventDialog dialog) {
            this.dialog = dialog;
        }

        public abstract void onInvitesChanged();
    }

}
