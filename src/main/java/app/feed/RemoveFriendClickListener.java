/*
 * Asks before removing a friend. A click builds a ConfirmDialog on the Friends_Activity behind the
 * adapter's listener, with its title, text and button labels from string resources, and hands the
 * entry to a FriendRemoveCallback for the answer. The adapter's listener must be a
 * Friends_Activity or the cast throws.
 */
package app.feed;

import android.view.View;

import app.activities.handlers.FriendRemoveCallback;
import app.dialog.ConfirmDialog;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

public final class RemoveFriendClickListener implements View.OnClickListener {
    public final FriendListAdapter adapter;
    public final FriendEntry entry;

    public RemoveFriendClickListener(FriendListAdapter adapter, FriendEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {

        ((Friends_Activity)adapter.listener).dismissConfirmDialog();

        Friends_Activity activity = ((Friends_Activity)adapter.listener);
        // dismissConfirmDialog runs before this field is overwritten, so the earlier dialog is
        // still reachable when it is dismissed.
        activity.confirmDialog = new ConfirmDialog();
        activity.confirmDialog.configure(
                activity.getString(R.string.manage_friends_remove_dialog_title),
                activity.getString(R.string.manage_friends_remove_dialog_text),
                activity.getString(R.string.manage_friends_remove_dialog_yes),
                activity.getString(R.string.manage_friends_remove_dialog_no),
                new FriendRemoveCallback(activity, entry));
        // The dialog is shown on the activity's support fragment manager under a fixed tag.
        activity.confirmDialog.show(activity.getSupportFragmentManager(), "GenericBinaryDialog");
    }
}
