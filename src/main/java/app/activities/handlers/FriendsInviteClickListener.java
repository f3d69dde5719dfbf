/*
 * Click handler that opens the invite-friends dialog. It hides hints and replaces any open dialog
 * with a new one wired to the activity's friend and selection lists. It then caps invites by the
 * current subscription tier, sizes the dialog to 95% of the screen and shows it. The activity both
 * keeps the dialog reference and serves as the dialog's listener.
 */
package app.activities.handlers;

import android.util.DisplayMetrics;
import android.view.View;

import app.dialog.FriendsFinderDialog;
import app.tier.state.TierState;

import com.privevex.activities.FriendsFinder_Activity;

public final class FriendsInviteClickListener implements View.OnClickListener {
    public final FriendsFinder_Activity activity;

    public FriendsInviteClickListener(FriendsFinder_Activity activity) {
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {
        FriendsFinder_Activity activity = this.activity;
        activity.hideAllHints();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The old dialog is dismissed and cleared first, so the activity holds at most one invite
        // dialog at a time.
        if (activity.friendsDialog != null) {
            activity.friendsDialog.dismiss();
            activity.friendsDialog = null;
        }
        FriendsFinderDialog friendsFinderDialog = new FriendsFinderDialog();
        activity.friendsDialog = friendsFinderDialog;
        friendsFinderDialog.invitedFriends = activity.friendEntries;
        friendsFinderDialog.invitedList = activity.selectedEntries;
        // How many friends may be invited depends on the current tier
        int maxInvites;
        // Read under the TierState lock so the subscription check and the tier value come from one
        // consistent state.
        TierState tierState = TierState.getInstance();
        synchronized (tierState) {
            // No active subscription means zero invites whatever the tier; any tier not listed
            // gets 1, e.g. tier 20 gives 10 and tier 255 gives 80.
            if (!tierState.hasActiveSubscription()) {
                maxInvites = 0;
            } else {
                switch (tierState.tier) {
                    case 17:
                        maxInvites = 2;
                        break;
                    case 18:
                    case 19:
                        maxInvites = 5;
                        break;
                    case 20:
                        maxInvites = 10;
                        break;
                    case 21:
                        maxInvites = 20;
                        break;
                    case 22:
                        maxInvites = 40;
                        break;
                    case 23:
                    case 255:
                        maxInvites = 80;
                        break;
                    default:
                        maxInvites = 1;
                        break;
                }
            }
        }
        friendsFinderDialog.maxInvites = maxInvites;
        FriendsFinderDialog friendsFinderDialog2 = friendsFinderDialog;
        // Example: a 1080-pixel-wide screen gives (int)(1080 × 0.95) = 1026; the cast truncates
        // any fraction.
        friendsFinderDialog2.dialogWidth = (int) (((double) (float) displayMetrics.widthPixels) * 0.95d);
        friendsFinderDialog2.dialogHeight = (int) (((double) (float) displayMetrics.heightPixels) * 0.95d);
        friendsFinderDialog2.listener = activity;
        activity.friendsDialog.show(activity.getSupportFragmentManager(), "InviteToEventDialogFragment");
    }
}
