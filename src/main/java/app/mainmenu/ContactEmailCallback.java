/*
 * Button callback for the three-button dialog that ContactUsClickListener builds. Confirm opens a
 * StravaAccountFragment in the MainMenuFragment, neutral starts an email compose intent, and
 * cancel does nothing.
 */
package app.mainmenu;

import android.content.Intent;
import android.net.Uri;

import app.dialog.ThreeButtonDialog;
import app.performance.history.StravaAccountFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ContactEmailCallback implements ThreeButtonDialog.ButtonListener {
    public final MainMenuFragment fragment;

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        this.fragment.replaceFragment(new StravaAccountFragment());
    }

    @Override
    public void onNeutral() {
        try {
            // Any exception from building or launching the email intent is caught and passed to
            // Crashlytics, not rethrown.
            Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
            // SENDTO with a bare mailto: URI takes the recipient and subject from these extras, so
            // only email apps should match the intent.
            emailIntent.putExtra("android.intent.extra.EMAIL", new String[] {"support@app.example"});
            emailIntent.putExtra("android.intent.extra.SUBJECT", "Contact Us");
            // If no activity handles the intent, startActivity throws ActivityNotFoundException,
            // and the catch below records it.
            this.fragment.startActivity(emailIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    public ContactEmailCallback(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
