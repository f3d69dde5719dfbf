/*
 * On a row click, passes the RideSnapshot held in the field named listener to the athlete
 * adapter's listener through onAthleteSelected.
 */
package app.feed;

import android.view.View;

import app.ride.RideSnapshot;

public final class ItemClickListener implements View.OnClickListener {
    public final AthleteAdapter adapter;
    public final RideSnapshot listener;

    public ItemClickListener(AthleteAdapter athleteAdapter, RideSnapshot track) {
        this.adapter = athleteAdapter;
        this.listener=track;
    }

    @Override
    public final void onClick(View view) {
        AthleteAdapter athleteAdapter = this.adapter;
        RideSnapshot snapshot = this.listener;
        athleteAdapter.listener.onAthleteSelected(snapshot);
    }
}
