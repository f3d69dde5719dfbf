/*
 * Connects a ConfirmDialog to FriendsFinder_Activity. Confirming calls the activity's onConfirmed,
 * and cancelling does nothing at all.
 */
package app.activities.handlers;

import app.dialog.ConfirmDialog;

import com.privevex.activities.FriendsFinder_Activity;

public class FinderCallback implements ConfirmDialog.ConfirmListener {

    public final FriendsFinder_Activity activity;

    public FinderCallback(FriendsFinder_Activity a) {
        activity = a;
    }

    @Override
    public void onConfirm() {
        activity.onConfirmed();
    }

    @Override
    public void onCancel() {

    }
}
