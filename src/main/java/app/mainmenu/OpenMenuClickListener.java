/*
 * Click handler that replaces MainMenuFragment's content with a new PersonalMenuFragment on every
 * tap, with no tier check.
 */
package app.mainmenu;

import android.view.View;

import app.map.BaseFragment;

import java.util.Objects;

public final class OpenMenuClickListener implements View.OnClickListener {
    public final MainMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        BaseFragment fragment = this.fragment;
        // A null fragment throws NullPointerException here.
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new PersonalMenuFragment());
    }

    public OpenMenuClickListener(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
