/*
 * Adapts a RacesFragment to ContextHolder by handing back that fragment's context field each time
 * getContext is called.
 */
package app.mainmenu;

import android.content.Context;

import app.util.context.ContextHolder;

public final class ContextProvider implements ContextHolder {
    public final RacesFragment owner;

    public ContextProvider(RacesFragment owner) {
        this.owner = owner;
    }

    @Override
    public final Context getContext() {
        return owner.context;
    }
}
