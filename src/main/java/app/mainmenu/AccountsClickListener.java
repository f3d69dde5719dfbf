/*
 * Click handler that asks the given PersonalMenuFragment to replace its content with a new account
 * fragment on each click, without any sign-in check.
 */
package app.mainmenu;

import android.view.View;

import app.performance.history.StravaAccountFragment;

public final class AccountsClickListener implements View.OnClickListener
{
    public final PersonalMenuFragment fragment;

    public AccountsClickListener(PersonalMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v)
    {
        fragment.replaceFragment(new StravaAccountFragment());
    }
}
