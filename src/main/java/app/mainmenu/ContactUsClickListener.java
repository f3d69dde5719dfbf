/*
 * Click handler for the contact entry of MainMenuFragment. With tier data it opens
 * ContactUs_Activity. Without tier data it builds a ThreeButtonDialog from string resources,
 * attaches a ContactEmailCallback and shows the dialog. The dialog is stored in the fragment's
 * secondaryPopup field.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.BaseDialogFragment;
import app.dialog.ThreeButtonDialog;
import app.tier.state.TierStateManager;

import com.privevex.R;
import com.privevex.activities.ContactUs_Activity;

import java.util.Objects;

public final class ContactUsClickListener implements View.OnClickListener {
    public final MainMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        MainMenuFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        if (TierStateManager.getInstance().hasTierData()) {
            fragment.startActivity(new Intent(fragment.context, ContactUs_Activity.class));
        } else {
            ThreeButtonDialog threeButtonDialog;
            // Any popup already held in secondaryPopup is dismissed and cleared first. This keeps
            // at most one tracked popup, so repeated taps do not stack dialogs.
            BaseDialogFragment baseDialogFragment = fragment.secondaryPopup;
            if (baseDialogFragment != null) {
                baseDialogFragment.dismiss();
                fragment.secondaryPopup = null;
            }
            fragment.secondaryPopup = threeButtonDialog = new ThreeButtonDialog();
            String title = fragment.getString(R.string.contact_not_logged_in_dialog_title);
            String message = fragment.getString(R.string.contact_not_logged_in_reason_dialog_description);
            String positiveText = fragment.getString(R.string.contact_not_logged_in_reason_dialog_yes);
            String neutralText = fragment.getString(R.string.contact_not_logged_in_reason_dialog_neutral);
            String negativeText = fragment.getString(R.string.contact_not_logged_in_reason_dialog_no);
            ContactEmailCallback contactEmailCallback = new ContactEmailCallback(fragment);
            // The dialog is configured by assigning its public fields, which must happen before
            // show is called.
            threeButtonDialog.title = title;
            threeButtonDialog.message = message;
            threeButtonDialog.positiveText = positiveText;
            threeButtonDialog.neutralText = neutralText;
            threeButtonDialog.negativeText = negativeText;
            threeButtonDialog.callback = contactEmailCallback;
            // The cast requires the fragment's context to be an AppCompatActivity, or it throws
            // ClassCastException. The tag names the dialog in that activity's fragment manager.
            fragment.secondaryPopup.show(((AppCompatActivity) fragment.context).getSupportFragmentManager(), "GenericTernaryDialog");
        }
    }

    public ContactUsClickListener(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
