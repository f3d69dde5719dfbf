/*
 * Click handler for MainMenuFragment that opens a new FeedFragment when TierStateManager reports
 * tier data, and otherwise shows the fragment's login popup.
 */
package app.mainmenu;

import android.view.View;

import app.tier.state.TierStateManager;

import java.util.Objects;

public final class GatedDialogClickListener implements View.OnClickListener {
    public final MainMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        MainMenuFragment fragment = this.fragment;
        // A null fragment fails here with NullPointerException, before the tier check.
        Objects.requireNonNull(fragment);
        if (TierStateManager.getInstance().hasTierData()) {
            fragment.replaceFragment(new FeedFragment());
        } else {
            fragment.showLoginPopup();
        }
    }

    public GatedDialogClickListener(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
