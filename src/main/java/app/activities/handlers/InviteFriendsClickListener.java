/*
 * Opens the invite-friend dialog on Friends_Activity when clicked, replacing any dialog already
 * held in requestDialog.
 */
package app.activities.handlers;

import android.view.View;

import app.dialog.InviteFriendDialog;

import com.privevex.activities.Friends_Activity;

public final class InviteFriendsClickListener implements View.OnClickListener {
    public final Friends_Activity activity;

    public InviteFriendsClickListener(Friends_Activity activityIn) {
        this.activity=activityIn;
    }

    @Override
    public final void onClick(View view) {
        Friends_Activity friendsActivity = this.activity;
        // The previous dialog is dismissed first, so two dialogs never stack on screen and the
        // stale reference is dropped before the new one takes its place.
        if (friendsActivity.requestDialog != null) {
            friendsActivity.requestDialog.dismiss();
            friendsActivity.requestDialog = null;
        }
        friendsActivity.requestDialog = new InviteFriendDialog();
        friendsActivity.requestDialog.show(friendsActivity.getSupportFragmentManager(), "InviteFriendsDialog");
    }
}
