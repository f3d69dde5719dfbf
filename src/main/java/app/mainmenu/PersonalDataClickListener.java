/*
 * Click handler that opens a new PersonalDataFragment inside PersonalMenuFragment when tier data
 * is present, and shows that fragment's login popup otherwise.
 */
package app.mainmenu;

import android.view.View;

import app.performance.history.PersonalDataFragment;
import app.tier.state.TierStateManager;

public final class PersonalDataClickListener implements View.OnClickListener
{
    public final PersonalMenuFragment fragment;

    public PersonalDataClickListener(PersonalMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v)
    {
        if(TierStateManager.getInstance().hasTierData()) fragment.replaceFragment(new PersonalDataFragment());
        else fragment.showLoginPopup();
    }
}
