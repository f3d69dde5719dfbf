/*
 * Click handler for a TracksMenuFragment that opens a new MyTracksFragment when TierStateManager
 * reports tier data, and otherwise shows that fragment's login popup.
 */
package app.mainmenu;

import android.view.View;

import app.tier.state.TierStateManager;
import app.tracks.menu.MyTracksFragment;

import java.util.Objects;

public final class GatedMainClickListener implements View.OnClickListener {
    public final TracksMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        TracksMenuFragment fragment = this.fragment;
        // A null fragment fails here with NullPointerException, before the tier check.
        Objects.requireNonNull(fragment);
        if (TierStateManager.getInstance().hasTierData()) {
            fragment.replaceFragment(new MyTracksFragment());
        } else {
            fragment.showLoginPopup();
        }
    }

    public GatedMainClickListener(TracksMenuFragment tracksMenuFragment) {
        this.fragment = tracksMenuFragment;
    }
}
