/*
 * On click, opens HelpFragment in the owning ToolsMenuFragment when tier data is loaded, and shows
 * the owner's login popup otherwise.
 */
package app.mainmenu;

import android.view.View;

import app.tier.state.TierStateManager;
import app.ui.heartzones.HelpFragment;

public final class TracksClickListener implements View.OnClickListener {
    public final ToolsMenuFragment owner;

    public TracksClickListener(ToolsMenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (TierStateManager.getInstance().hasTierData()) {
            owner.replaceFragment(new HelpFragment());
        } else {
            owner.showLoginPopup();
        }
    }
}
