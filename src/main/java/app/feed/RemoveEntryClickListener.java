package app.feed;

import android.view.View;

import com.privevex.R;

import app.dialog.BaseDialogFragment;
import app.dialog.ConfirmDialog;
import app.dialog.InviteFriendDialog;
import app.dialog.RemoveInviteAction;

/**
 * Click listener to start a removal confirm dialog
 */
public final class RemoveEntryClickListener implements View.OnClickListener {
    //region Fields (2)

    /**
     * The adapter
     */
    public final SentInviteAdapter host;

    /**
     * The friend to remove
     */
    public final SentInvite item;

    //endregion Fields

    //region Constructors (1)

    /**
     * Creates a new instance of the listener
     *
     * @param host the host adapter
     * @param item The associated friend invite
     */
    public RemoveEntryClickListener(SentInviteAdapter host, SentInvite item) {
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
        long id = item.id;
        // host.listener must be an InviteFriendDialog, or the cast throws ClassCastException.
        InviteFriendDialog fragment = (InviteFriendDialog) host.listener;
        BaseDialogFragment dialog = fragment.parentDialog;
        // The open dialog is dismissed and cleared first. Otherwise it would stay on screen
        // untracked once the field points at the new one.
        if (dialog != null) {
            dialog.dismiss();
            fragment.parentDialog = null;
        }
        (fragment.parentDialog = new ConfirmDialog())
                .configure(fragment.getString(R.string.accept_friend_remove_dialog_title),
                fragment.getString(R.string.accept_friend_remove_dialog_text),
                fragment.getString(R.string.accept_friend_remove_dialog_yes),
                fragment.getString(R.string.accept_friend_remove_dialog_no),
                new RemoveInviteAction(fragment, id));
        // The activity cast throws ClassCastException if fragment.activity is of another type.
        fragment.parentDialog.show(((androidx.appcompat.app.AppCompatActivity) fragment.context).getSupportFragmentManager(), "GenericBinaryDialog");
    }

    //endregion Override
}
