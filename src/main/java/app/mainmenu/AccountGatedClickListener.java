/*
 * Click handler for a TracksMenuFragment: when TierStateManager reports tier data it swaps in a
 * new OfflineMapsFragment, and otherwise it asks that fragment to show its login popup.
 */
package app.mainmenu;

import android.view.View;

import app.tier.state.TierStateManager;
import app.ui.heartzones.OfflineMapsFragment;

import java.util.Objects;

public final class AccountGatedClickListener implements View.OnClickListener {
    public final TracksMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        TracksMenuFragment fragment = this.fragment;
        // A null fragment fails here with NullPointerException, before the tier check.
        Objects.requireNonNull(fragment);
        if (TierStateManager.getInstance().hasTierData()) {
            fragment.replaceFragment(new OfflineMapsFragment());
        } else {
            fragment.showLoginPopup();
        }
    }

    public AccountGatedClickListener(TracksMenuFragment tracksMenuFragment) {
        this.fragment = tracksMenuFragment;
    }
}
