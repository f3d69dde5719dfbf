/*
 * On click, clears the owner's tracksLoading flag and swaps the owner's content for a new
 * TracksSearchFragment. The new fragment's restrictToRaces argument is false, so the search is not
 * limited to races.
 */
package app.ui.heartzones;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.tracks.menu.TracksSearchFragment;

public final class OpenMenuClickListener implements View.OnClickListener {
    public final OfflineMapsFragment owner;

    public OpenMenuClickListener(OfflineMapsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View inView) {
        OfflineMapsFragment owner = this.owner;
        owner.tracksLoading = false;

        Fragment fragment = new TracksSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("restrictToRaces", false);
        fragment.setArguments(bundle);
        owner.replaceFragment(fragment);
    }
}
