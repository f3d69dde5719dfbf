/*
 * Click handler that opens the add-track screen from the track search fragment, but only once tier
 * data has been loaded.
 */
package app.tracks.menu;

import android.view.View;

import app.track.own.upload.AddTrackFragment;
import app.tier.state.TierStateManager;

import java.util.Objects;

public final class SearchClickListener implements View.OnClickListener {

    public final TracksSearchFragment owner;

    public SearchClickListener(TracksSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        TracksSearchFragment f = owner;
        f = Objects.requireNonNull(f);
        // Without tier data the user is asked to log in; with it, a click while restrictToRaces is
        // true does nothing.
        if (!TierStateManager.getInstance().hasTierData()) {
            f.showLoginPrompt();
        } else if (!f.restrictToRaces) {
            f.replaceFragment(new AddTrackFragment());
        }
    }
}
