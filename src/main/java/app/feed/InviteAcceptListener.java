/*
 * Moves a friend from the friends list of FriendsFinderDialog into its invited list, if the
 * dialog's invite limit allows it. The entry is added to the invited adapter and sorted with
 * FriendNameComparator, and finalSend is cleared. Then the first item with the same userId is
 * removed from the friends list, and both adapters are refreshed and notified.
 */
package app.feed;

import android.view.View;

import app.dialog.FriendsFinderDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class InviteAcceptListener implements View.OnClickListener {
    public final InviteFriendAdapter adapter;
    public final FriendEntry entry;

    public InviteAcceptListener(InviteFriendAdapter adapterIn, FriendEntry remove) {
        this.adapter=adapterIn;
        this.entry=remove;
    }

    @Override
    public final void onClick(View view) {
        InviteFriendAdapter friendsAdapter = this.adapter;
        FriendsFinderDialog.FriendsListener friendsListener = (FriendsFinderDialog.FriendsListener) friendsAdapter.listener;
        // only move the friend while the invite limit is not reached
        boolean added = friendsListener.dialog.invitedList.size() < friendsListener.dialog.maxInvites;
        // Example: with maxInvites 3 and invitedList holding 3 items, added is false and the click
        // changes nothing. With 2 items the move goes ahead.
        if (added) {
            FriendsFinderDialog dialog = friendsListener.dialog;
            InvitedToFindMeAdapter invitedAdapter = dialog.invitedAdapter;
            invitedAdapter.items.add(this.entry);
            Collections.sort(invitedAdapter.items, FriendNameComparator.INSTANCE);
            invitedAdapter.notifyDataSetChanged();
            ((FriendsFinderDialog.InvitedFriendsListener) invitedAdapter.listener).onInvitesChanged();
            dialog.finalSend = false;
        }
        // The removal runs only when the add did, so a friend is never dropped without landing in
        // the invited list.
        if (added) {
            ArrayList<FriendEntry> items = friendsAdapter.items;
            Iterator<FriendEntry> it = items.iterator();
            while (it.hasNext()) {
                if (it.next().userId == this.entry.userId) {
                    it.remove();
                    break;
                }
            }
            friendsAdapter.notifyDataSetChanged();
            ((FriendsFinderDialog.FriendsListener) friendsAdapter.listener).onInvitesChanged();
        }
    }
}
