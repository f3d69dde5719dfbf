/*
 * Click handler that replaces the held MainMenuFragment's content with a new TracksMenuFragment on
 * every tap, with no tier check.
 */
package app.mainmenu;

import android.view.View;

import app.map.BaseFragment;

import java.util.Objects;

public final class BackStackClickListener implements View.OnClickListener {
    public final MainMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        // Typed as BaseFragment because only replaceFragment is used.
        BaseFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new TracksMenuFragment());
    }

    public BackStackClickListener(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
