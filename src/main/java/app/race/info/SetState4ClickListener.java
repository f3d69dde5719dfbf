/*
 * Click listener that asks its RaceInfoFragment to load path 4; the clicked view is unused.
 */
package app.race.info;

import android.view.View;

public final class SetState4ClickListener implements View.OnClickListener {
    public final RaceInfoFragment fragment;

    public SetState4ClickListener(RaceInfoFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(View it) {
        fragment.loadPath(4);
    }
}
