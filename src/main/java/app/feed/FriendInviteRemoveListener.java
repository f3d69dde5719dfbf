/*
 * Takes a friend off the invited list in FriendsFinderDialog and puts it back in the dialog's
 * friends list. The entry is added and sorted with NameComparatorAlt, and finalSend is cleared.
 * Then the first invited item with the same userId is removed. Both adapters are refreshed and
 * their listeners are told of the change.
 */
package app.feed;

import android.view.View;

import app.dialog.FriendsFinderDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class FriendInviteRemoveListener implements View.OnClickListener {
    public final InvitedToFindMeAdapter adapter;
    public final FriendEntry entry;

    public FriendInviteRemoveListener(InvitedToFindMeAdapter adapterIn, FriendEntry remove) {
        this.adapter=adapterIn;
        this.entry=remove;
    }

    @Override
    public final void onClick(View view) {
        InvitedToFindMeAdapter invitedAdapter = this.adapter;
        // The invited adapter's listener must be a FriendsFinderDialog.InvitedFriendsListener, and
        // its dialog field is what links the two lists.
        FriendsFinderDialog.InvitedFriendsListener invitedListener = (FriendsFinderDialog.InvitedFriendsListener) invitedAdapter.listener;
        InviteFriendAdapter friendsAdapter = invitedListener.dialog.friendsAdapter;
        friendsAdapter.items.add(this.entry);
        Collections.sort(friendsAdapter.items, NameComparatorAlt.INSTANCE);
        friendsAdapter.notifyDataSetChanged();
        ((FriendsFinderDialog.FriendsListener) friendsAdapter.listener).onInvitesChanged();
        invitedListener.dialog.finalSend = false;
        ArrayList<FriendEntry> items = invitedAdapter.items;
        Iterator<FriendEntry> it = items.iterator();
        while (it.hasNext()) {
            if (it.next().userId == this.entry.userId) {
                it.remove();
                break;
            }
        }
        invitedAdapter.notifyDataSetChanged();
        ((FriendsFinderDialog.InvitedFriendsListener) invitedAdapter.listener).onInvitesChanged();
    }
}
