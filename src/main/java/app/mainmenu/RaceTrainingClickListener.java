/*
 * On click, builds a TracksSearchFragment whose restrictToRaces argument is true and has the
 * owning TracksMenuFragment swap it in through replaceFragment.
 */
package app.mainmenu;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.tracks.menu.TracksSearchFragment;

public final class RaceTrainingClickListener implements View.OnClickListener {
    public final TracksMenuFragment owner;

    public RaceTrainingClickListener(TracksMenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        Fragment menuFragment = new TracksSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("restrictToRaces", true);

        menuFragment.setArguments(args);
        owner.replaceFragment(menuFragment);
    }
}
