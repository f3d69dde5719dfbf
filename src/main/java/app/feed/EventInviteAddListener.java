/*
 * Moves a friend from the invited list of InviteFriendToEventDialog back to its list of friends
 * that can be added. It adds the entry to the add list and sorts that list by name. It then
 * removes the entry from the invited list by userId, and notifies both adapters and their
 * listeners.
 */
package app.feed;

import android.view.View;

import app.dialog.InviteFriendToEventDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class EventInviteAddListener implements View.OnClickListener {
    public final FriendRemoveAdapter adapter;
    public final FriendEntry entry;

    public EventInviteAddListener(FriendRemoveAdapter adapter, FriendEntry add) {
        this.adapter=adapter;
        this.entry=add;
    }

    @Override
    public final void onClick(View view) {
        FriendRemoveAdapter invitedAdapter = this.adapter;
        InviteFriendToEventDialog dialog = ((InviteFriendToEventDialog.InvitedListListener) invitedAdapter.listener).dialog;
        // Raises the dialog's maxInvites by one for each friend taken off the invited list.
        dialog.maxInvites++;
        FriendToAddAdapter friendsAdapter = dialog.friendsAdapter;
        friendsAdapter.items.add(this.entry);
        Collections.sort(friendsAdapter.items, FinderNameComparator.INSTANCE);
        friendsAdapter.notifyDataSetChanged();
        ((InviteFriendToEventDialog.AddFriendListener) friendsAdapter.listener).onInvitesChanged();
        ArrayList<FriendEntry> items = invitedAdapter.items;
        Iterator<FriendEntry> it = items.iterator();
        while (it.hasNext()) {
            // Matching is by userId and stops at the first hit, so at most one copy is removed.
            if (it.next().userId == this.entry.userId) {
                it.remove();
                break;
            }
        }
        invitedAdapter.notifyDataSetChanged();
        ((InviteFriendToEventDialog.InvitedListListener) invitedAdapter.listener).onInvitesChanged();
    }
}
