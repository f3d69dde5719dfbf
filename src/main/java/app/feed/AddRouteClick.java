/*
 * Click handler for a race row that opens a RaceInfoFragment for that row's RaceInfo, reached
 * through the adapter's listener.
 */
package app.feed;

import android.view.View;

import app.map.BaseFragment;
import app.mainmenu.RacesAdapterCallback;
import app.race.info.RaceInfoFragment;

import java.util.Objects;

public final class AddRouteClick implements View.OnClickListener {
    public final RaceAdapter adapter;
    public final RaceInfo item;

    public AddRouteClick(RaceAdapter raceAdapter, RaceInfo raceInfo) {
        this.adapter = raceAdapter;
        this.item = raceInfo;
    }

    @Override
    public final void onClick(View view) {
        RaceAdapter raceAdapter = this.adapter;
        RaceInfo raceInfo = this.item;
        // The listener must be a RacesAdapterCallback, and requireNonNull then stops the click
        // with a NullPointerException if its racesFragment is unset.
        BaseFragment racesFragment = ((RacesAdapterCallback) raceAdapter.listener).racesFragment;
        Objects.requireNonNull(racesFragment);
        RaceInfoFragment infoFragment = new RaceInfoFragment();
        infoFragment.race = raceInfo;
        racesFragment.replaceFragment(infoFragment);
    }
}
