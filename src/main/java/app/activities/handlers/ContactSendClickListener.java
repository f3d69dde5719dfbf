/*
 * Click handler that passes each press to the contact screen's submitContact method; this class
 * holds no state of its own beyond the activity.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.ContactUs_Activity;

public final class ContactSendClickListener implements View.OnClickListener {
    public final ContactUs_Activity activity;

    public ContactSendClickListener(final ContactUs_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View clickView) {
        activity.submitContact();
    }
}
