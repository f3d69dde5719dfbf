package app.feed;

import android.view.View;

import app.dialog.InviteFriendToEventDialog;
import app.dialog.InviteFriendToEventDialog.InvitedListListener;
import app.dialog.InviteFriendToEventDialog.AddFriendListener;

import java.util.Collections;
import java.util.Iterator;

/**
 * Click listener for moving friends to the invitation adapter
 */
public final class MoveEntryClickListener implements View.OnClickListener {
    //region Fields (2)

    /**
     * The adapter
     */
    public final FriendToAddAdapter host;

    /**
     * The friend to invite
     */
    public final FriendEntry item;

    //endregion Fields

    //region Constructors (1)

    /**
     * Creates a new listener
     *
     * @param host the adapter
     * @param item the friend to invite
     */
    public MoveEntryClickListener(FriendToAddAdapter host, FriendEntry item) {

        this.host = host;
        this.item = item;
    }

    //endregion Constructors

    //region Override

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(View view) {

        // host.listener must be an InviteListener whose dialog is non-null.
        InviteFriendToEventDialog dialog = ((AddFriendListener) host.listener).dialog;

        // Check whether the entry could be invited
        boolean invited;
        // Once no invites remain, the click changes nothing and the friend stays in this list.
        if (dialog.maxInvites > 0) {
            // The counter drops by one for each friend added, so it always matches the invites
            // still free.
            dialog.maxInvites--;

            // Add to the invited adapter
            FriendRemoveAdapter invitedAdapter = dialog.invitedAdapter;
            invitedAdapter.items.add(item);
            // The list is sorted again after each add, so the invited list stays in
            // FriendEntryComparator order.
            Collections.sort(invitedAdapter.items, NameComparator.INSTANCE);
            invitedAdapter.notifyDataSetChanged();
            ((InvitedListListener) invitedAdapter.listener).onInvitesChanged();
            invited = true;
        } else {
            invited = false;
        }

        if (invited) {

            // Remove from the adapter
            Iterator<FriendEntry> iterator = host.items.iterator();
            FriendEntry next;
            // Matching is by userId, not by object identity. The break removes only the first
            // match, so a duplicate userId stays in the list.
            while (iterator.hasNext()) {
                next = iterator.next();
                if (next.userId == item.userId) {
                    iterator.remove();
                    break;
                }
            }

            // Publish the changes
            host.notifyDataSetChanged();
            ((AddFriendListener) host.listener).onInvitesChanged();
        }
    }

    //endregion Override
}
