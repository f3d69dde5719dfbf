package app.feed;

import android.view.View;

import com.privevex.R;
import com.privevex.activities.Friends_Activity;

import app.activities.handlers.FriendRemoveByIdCallback;
import app.dialog.ConfirmDialog;

/**
 * Click listener to start a removal confirm dialog
 */
public final class RemoveFriendClickListener2 implements View.OnClickListener {
    //region Fields (2)

    /**
     * The adapter
     */
    public final FriendInviteAdapter host;

    /**
     * The friend to remove
     */
    public final InviteEntry item;

    //endregion Fields

    //region Constructors (1)

    /**
     * Creates a new instance of the listener
     *
     * @param host the host adapter
     * @param item The associated friend invite
     */
    public RemoveFriendClickListener2(FriendInviteAdapter host, InviteEntry item) {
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
        // The id is read now so the confirm callback gets the id of this row.
        long id = item.id;
        // host.listener must be a Friends_Activity, or the cast throws ClassCastException.
        Friends_Activity activity = (Friends_Activity) host.listener;
        // Any open dialog is closed before activity.dialog is replaced, so only one dialog is
        // tracked at a time.
        activity.dismissConfirmDialog();
        (activity.confirmDialog = new ConfirmDialog())
                .configure(activity.getString(R.string.accept_friend_remove_dialog_title),
                activity.getString(R.string.accept_friend_remove_dialog_text),
                activity.getString(R.string.accept_friend_remove_dialog_yes),
                activity.getString(R.string.accept_friend_remove_dialog_no), new FriendRemoveByIdCallback(activity, id));
        activity.confirmDialog.show(activity.getSupportFragmentManager(), "GenericBinaryDialog");
    }

    //endregion Override
}
