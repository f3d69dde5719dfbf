/*
 * Confirm callback for a contact dialog: confirming marks the reason as optional on the contact
 * activity and then submits; cancelling does nothing.
 */
package app.activities.handlers;

import app.dialog.ConfirmDialog;

import com.privevex.activities.ContactUs_Activity;

public class ContactUsListener implements ConfirmDialog.ConfirmListener {

    public final ContactUs_Activity activity;

    public ContactUsListener(ContactUs_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        // Set before submitContact so that the submit already sees the optional flag.
        this.activity.reasonOptional = true;
        this.activity.submitContact();
    }

    @Override
    public void onCancel() {
    }

}
