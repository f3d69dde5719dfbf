/*
 * One shared, stateless listener that calls TierStateManager.signOut(true) on every click,
 * whatever view was clicked.
 */
package app.performance.history;

import android.view.View;

import app.tier.state.TierStateManager;

final class SessionEnableClickListener implements View.OnClickListener
{
    static final SessionEnableClickListener INSTANCE= new SessionEnableClickListener();

    private SessionEnableClickListener()
    {
    }

    @Override
    public void onClick(View v)
    {
        TierStateManager.getInstance().signOut(true);
    }
}
