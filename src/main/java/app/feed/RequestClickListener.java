/*
 * Handles the athlete button of a public training row. It opens tracking of the event, shows a
 * premium prompt instead when a non-premium user has no slots left, and pops the fragment's back
 * stack when no tier data is loaded.
 */
package app.feed;

import android.view.View;

import app.dialog.ConfirmDialog;
import app.mainmenu.PremiumDialogCallback;
import app.mainmenu.TrainingFragment;
import app.tier.state.TierState;
import app.tier.state.TierStateManager;

import com.privevex.R;

import java.util.Objects;

public final class RequestClickListener implements View.OnClickListener {
    public final TrainingAdapter adapter;
    public final PrivateEvent event;

    public RequestClickListener(TrainingAdapter adapter, PrivateEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    @Override
    public final void onClick(View view) {
        TrainingFragment fragment = (TrainingFragment)adapter.listener;
        Objects.requireNonNull(fragment);
        // Without tier data no slot check is possible, so the fragment pops its back stack
        // instead.
        if (TierStateManager.getInstance().hasTierData()) {
            // Premium users always pass. Others need slots above zero: a non-premium user with 0
            // slots gets the dialog, and one with 2 slots opens tracking.
            if (!TierState.getInstance().isPremium() && TierState.getInstance().slots <= 0) {
                // Any existing popup is dismissed before popup is replaced by the new dialog.
                fragment.dismissPopup();
                (fragment.popup = new ConfirmDialog()).configure(
                        fragment.getString(R.string.no_plafond_title),
                        fragment.getString(R.string.no_plafond_text),
                        fragment.getString(R.string.no_plafond_yes),
                        fragment.getString(R.string.no_plafond_no),
                        new PremiumDialogCallback(fragment));
                // fragment.context must be an AppCompatActivity for this cast to reach its support
                // fragment manager.
                fragment.popup.show(((androidx.appcompat.app.AppCompatActivity)fragment.context).getSupportFragmentManager(), "GenericBinaryPopupFragment");
            } else {
                fragment.openEventTracking(event);
            }
        } else {
            fragment.popBackStack();
        }
    }
}
