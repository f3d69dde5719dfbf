/*
 * Click handler that opens the friends activity from PersonalMenuFragment only when
 * TierStateManager has tier data, and otherwise shows that fragment's login popup.
 */
package app.mainmenu;

import android.content.Intent;
import android.view.View;

import app.tier.state.TierStateManager;

import com.privevex.activities.Friends_Activity;

public final class FriendsClickListener implements View.OnClickListener
{
    public final PersonalMenuFragment fragment;

    public FriendsClickListener(PersonalMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v)
    {
        if(TierStateManager.getInstance().hasTierData())
        {
            Intent intent = new Intent(fragment.context, Friends_Activity.class);
            // REORDER_TO_FRONT brings an existing friends activity forward instead of stacking a
            // second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            fragment.startActivity(intent);
        }
        else fragment.showLoginPopup();
    }
}
