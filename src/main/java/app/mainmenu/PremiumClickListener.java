/*
 * Click handler that starts Premium_Activity from MainMenuFragment only when TierStateManager
 * reports tier data. Without tier data the tap does nothing, with no popup or other feedback.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import app.tier.state.TierStateManager;

import com.privevex.activities.Premium_Activity;

import java.util.Objects;

public final class PremiumClickListener implements View.OnClickListener {
    public final MainMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        MainMenuFragment fragment = this.fragment;
        // A null fragment fails here with NullPointerException, before the tier check.
        Objects.requireNonNull(fragment);
        if (TierStateManager.getInstance().hasTierData()) {
            fragment.startActivity(new Intent(fragment.context, Premium_Activity.class));
        }
    }

    public PremiumClickListener(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
