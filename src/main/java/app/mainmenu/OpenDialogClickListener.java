/*
 * Click handler in TrainingFragment that opens a new TrainingMenuFragment when tier data exists.
 * Otherwise it calls popBackStack rather than showing a login popup.
 */
package app.mainmenu;

import android.view.View;

import app.map.BaseFragment;
import app.tier.state.TierStateManager;
import app.training.menu.TrainingMenuFragment;

import java.util.Objects;

public final class OpenDialogClickListener implements View.OnClickListener {
    public final TrainingFragment fragment;

    @Override
    public final void onClick(View v) {
        BaseFragment trainingFragment = this.fragment;
        // A null fragment fails here with NullPointerException, before the tier check.
        Objects.requireNonNull(trainingFragment);
        if (TierStateManager.getInstance().hasTierData()) {
            trainingFragment.replaceFragment(new TrainingMenuFragment());
        } else {
            trainingFragment.popBackStack();
        }
    }

    public OpenDialogClickListener(TrainingFragment trainingFragment) {
        this.fragment = trainingFragment;
    }
}
