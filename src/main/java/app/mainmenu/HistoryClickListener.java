/*
 * Click handler that shows a new HistoryFragment inside PersonalMenuFragment when tier data is
 * present, and falls back to that fragment's login popup otherwise.
 */
package app.mainmenu;

import android.view.View;

import app.performance.history.HistoryFragment;
import app.tier.state.TierStateManager;

public final class HistoryClickListener implements View.OnClickListener
{
    public final PersonalMenuFragment fragment;

    public HistoryClickListener(PersonalMenuFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View v)
    {
        if(TierStateManager.getInstance().hasTierData()) fragment.replaceFragment(new HistoryFragment());
        else fragment.showLoginPopup();
    }
}
