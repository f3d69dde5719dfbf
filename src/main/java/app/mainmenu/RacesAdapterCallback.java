/*
 * Listener handed to RaceAdapter that holds the owning RacesFragment and declares no methods of
 * its own.
 */
package app.mainmenu;

import app.feed.RaceAdapter;

public final class RacesAdapterCallback implements RaceAdapter.Listener
{
    public final RacesFragment racesFragment;

    public RacesAdapterCallback(RacesFragment racesFragment)
    {
        this.racesFragment = racesFragment;
    }
}
