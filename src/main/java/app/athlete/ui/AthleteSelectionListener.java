/*
 * Forwards a tapped athlete from the list adapter to the fragment's own listener. A snapshot that
 * is not initialized and whose id differs from the fragment's selectedId gets a short toast
 * instead.
 */
package app.athlete.ui;

import android.widget.Toast;

import app.feed.AthleteAdapter;
import app.ride.RideSnapshot;

import com.privevex.R;
import com.privevex.fragments.tracking.AthleteList_Fragment;

public final class AthleteSelectionListener implements AthleteAdapter.Listener {
	/**
	 * Fragment that supplies the context, the string resources, selectedId and the downstream
	 * listener.
	 */
	public final AthleteList_Fragment athleteList;

	@Override
	public final void onAthleteSelected(final RideSnapshot snapshot) {
		final AthleteList_Fragment athleteList = this.athleteList;
		// inactive athletes can only be selected when it is the own one
		if (!snapshot.initialized && snapshot.id != athleteList.selectedId) {
			Toast.makeText(athleteList.context, athleteList.getString(R.string.athletelistfragment_athlete_not_active), Toast.LENGTH_SHORT).show();
		}
		else {
			athleteList.listener.onAthleteSelected(snapshot);
		}
	}

	public AthleteSelectionListener(final AthleteList_Fragment fragment) {
		super();
		this.athleteList = fragment;
	}

}
