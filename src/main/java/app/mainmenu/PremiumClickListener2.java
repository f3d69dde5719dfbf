/*
 * Click handler that starts the premium activity from PersonalMenuFragment when tier data is
 * present and shows that fragment's login popup otherwise; unlike the friends handler, it adds no
 * intent flags.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import app.tier.state.TierStateManager;

import com.privevex.activities.Premium_Activity;

public final class PremiumClickListener2 implements View.OnClickListener
{
    public final PersonalMenuFragment fragment;

    public PremiumClickListener2(PersonalMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v)
    {
        if(TierStateManager.getInstance().hasTierData()) fragment.startActivity(new Intent(fragment.context, Premium_Activity.class));
        else fragment.showLoginPopup();
    }
}
