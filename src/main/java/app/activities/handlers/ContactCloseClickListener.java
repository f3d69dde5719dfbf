/*
 * Click handler that closes the contact screen by finishing the ContactUs_Activity given to its
 * constructor; the clicked view is ignored.
 */
package app.activities.handlers;

import android.view.View;

import com.privevex.activities.ContactUs_Activity;

public final class ContactCloseClickListener implements View.OnClickListener {
    public final ContactUs_Activity activity;

    public ContactCloseClickListener(final ContactUs_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View clickView) {
        activity.finish();
    }
}
