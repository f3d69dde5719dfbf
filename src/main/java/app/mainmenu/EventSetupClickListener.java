/*
 * On click, has the owning ToolsMenuFragment swap in a new HeartRateFragment through
 * replaceFragment, with no checks or arguments.
 */
package app.mainmenu;

import android.view.View;

import app.ui.heartzones.HeartRateFragment;

public final class EventSetupClickListener implements View.OnClickListener {
    public final ToolsMenuFragment owner;

    public EventSetupClickListener(ToolsMenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.replaceFragment(new HeartRateFragment());
    }
}
