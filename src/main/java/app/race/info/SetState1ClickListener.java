/*
 * Click listener that asks its RaceInfoFragment to load path 1; the clicked view is unused.
 */
package app.race.info;

import android.view.View;

public final class SetState1ClickListener implements View.OnClickListener {
    public final RaceInfoFragment fragment;

    public SetState1ClickListener(RaceInfoFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(View it) {
        this.fragment.loadPath(1);
    }
}
