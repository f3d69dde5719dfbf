/*
 * Click handler that replaces MainMenuFragment's content with a new StravaAccountFragment, with no
 * tier check. ContactEmailCallback's confirm button opens the same fragment.
 */
package app.mainmenu;

import android.view.View;

import app.map.BaseFragment;
import app.performance.history.StravaAccountFragment;

import java.util.Objects;

public final class ShowFragmentClickListener implements View.OnClickListener {
    public final MainMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        BaseFragment fragment = this.fragment;
        // A null fragment throws NullPointerException here.
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new StravaAccountFragment());
    }

    public ShowFragmentClickListener(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
