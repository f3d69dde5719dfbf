/*
 * Click handler that replaces MainMenuFragment's content with a new ToolsMenuFragment on every
 * tap, with no tier check.
 */
package app.mainmenu;

import android.view.View;

import app.map.BaseFragment;

import java.util.Objects;

public final class OpenFragmentClickListener implements View.OnClickListener {
    public final MainMenuFragment fragment;

    @Override
    public final void onClick(View v) {
        BaseFragment fragment = this.fragment;
        // A null fragment throws NullPointerException here.
        Objects.requireNonNull(fragment);
        fragment.replaceFragment(new ToolsMenuFragment());
    }

    public OpenFragmentClickListener(MainMenuFragment mainMenuFragment) {
        this.fragment = mainMenuFragment;
    }
}
