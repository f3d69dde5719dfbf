/*
 * Routes a click from ToolsMenuFragment by tier status. With no tier data loaded it shows the
 * owner's login popup. With data, a premium tier or at least one slot opens
 * FriendsFinder_Activity. Anything else shows a yes/no ConfirmDialog stored in the owner's
 * loginPopup field, whose answer goes to ToolsPremiumDialogCallback.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ConfirmDialog;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.FriendsFinder_Activity;

public final class PlafondCheckClickListener implements View.OnClickListener {
    public final ToolsMenuFragment owner;

    public PlafondCheckClickListener(ToolsMenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (TierStateManager.getInstance().hasTierData()) {
            // Either condition is enough: a non-premium tier with slots equal to 1 still opens the
            // activity, while slots of 0 or below without premium falls to the dialog.
            boolean hasPlafond = TierState.getInstance().isPremium() || TierState.getInstance().slots > 0;
            if (hasPlafond) {
                Intent plafondActIntent = new Intent(owner.context, FriendsFinder_Activity.class);
                plafondActIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                owner.startActivity(plafondActIntent);
            } else {
                // Closes any popup already held before the field is overwritten, so only one
                // dialog stays open.
                owner.dismissLoginPopup();
                owner.loginPopup = new ConfirmDialog();
                ((ConfirmDialog) owner.loginPopup).configure(
                        owner.getString(R.string.no_plafond_title),
                        owner.getString(R.string.no_plafond_text),
                        owner.getString(R.string.no_plafond_yes),
                        owner.getString(R.string.no_plafond_no),
                        new ToolsPremiumDialogCallback(owner));
                // The cast requires the owner's context to be an AppCompatActivity, since its
                // support fragment manager hosts the dialog.
                owner.loginPopup.show(((AppCompatActivity) owner.context).getSupportFragmentManager(), "GenericBinaryPopupFragment");
            }
        } else {
            owner.showLoginPopup();
        }
    }
}
