/*
 * Click handler in TrainingFragment. With tier data it opens a TracksSearchFragment whose
 * arguments set restrictToRaces to false. Without tier data it calls popBackStack.
 */
package app.mainmenu;

import android.os.Bundle;
import android.view.View;

import app.map.BaseFragment;
import app.tier.state.TierStateManager;
import app.tracks.menu.TracksSearchFragment;

import java.util.Objects;

public final class RestrictedRacesClickListener implements View.OnClickListener {
    public final TrainingFragment fragment;

    @Override
    public final void onClick(View v) {
        BaseFragment trainingFragment = this.fragment;
        Objects.requireNonNull(trainingFragment);
        if (TierStateManager.getInstance().hasTierData()) {
            TracksSearchFragment tracksSearchFragment = new TracksSearchFragment();
            Bundle bundle = new Bundle();
            // Arguments are set before replaceFragment, so the new fragment can read them through
            // getArguments once it is attached.
            bundle.putBoolean("restrictToRaces", false);
            tracksSearchFragment.setArguments(bundle);
            trainingFragment.replaceFragment(tracksSearchFragment);
        } else {
            trainingFragment.popBackStack();
        }
    }

    public RestrictedRacesClickListener(TrainingFragment trainingFragment) {
        this.fragment = trainingFragment;
    }
}
