/*
 * Click handler that replaces PersonalMenuFragment's content with a new OptionsFragment on each
 * click, with no sign-in check.
 */
package app.mainmenu;

import android.view.View;

import app.performance.history.OptionsFragment;

public final class InfoClickListener implements View.OnClickListener
{
    public final PersonalMenuFragment fragment;

    public InfoClickListener(PersonalMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v)
    {
        fragment.replaceFragment(new OptionsFragment());
    }
}
